/*
 * Gives selected layout, view id, drawable and style resource ids of the module's generated R
 * class again under the same names, in nested classes named like R's own. Each field just holds
 * the matching R value, so code may refer to these ids through AppResIds instead of R and get the
 * same resources. The names match R one for one, so renaming or removing one of these resources
 * breaks this class at compile time.
 */
package com.lorrazo.sq_message;

/**
 * The message screens' resource ids, handed on from the generated R ids.
 */
public final class AppResIds {
    /**
     * Screen layouts; each field equals the R.layout value of the same name, so inflating either
     * one gives the same view.
     */
    public static final class layout {
        public static final int org_edit = R.layout.org_edit;
        public static final int act_phone_contacts = R.layout.act_phone_contacts;
        public static final int org_info = R.layout.org_info;
        public static final int org_member_list = R.layout.org_member_list;
        public static final int activity_wx_bbs_msg_list = R.layout.activity_wx_bbs_msg_list;
        public static final int org_wx_bbs_msg_list = R.layout.org_wx_bbs_msg_list;
    }

    /**
     * View ids found inside those layouts; findViewById with one of them returns null when the
     * inflated layout has no such view, so each id must be looked up in the layout that holds it.
     */
    public static final class id {
        public static final int content_edit = R.id.content_edit;
        public static final int phone_contacts_fragment = R.id.phone_contacts_fragment;
        public static final int gridView = R.id.gridView;
        public static final int memberGrid = R.id.memberGrid;
        public static final int backIcon = R.id.backIcon;
        public static final int actionLayout = R.id.actionLayout;
        public static final int infoPanel = R.id.infoPanel;
        public static final int orgIconLayout = R.id.orgIconLayout;
        public static final int nameView = R.id.nameView;
        public static final int creator_text = R.id.creator_text;
        public static final int createTimeView = R.id.createTimeView;
        public static final int logoImage = R.id.logoImage;
        public static final int editIntroIcon = R.id.editIntroIcon;
        public static final int editBulletinIcon = R.id.editBulletinIcon;
        public static final int memberCountView = R.id.memberCountView;
        public static final int share_icon = R.id.share_icon;
        public static final int member_view = R.id.member_view;
        public static final int intro_edit_view = R.id.intro_edit_view;
        public static final int bulletin_edit_view = R.id.bulletin_edit_view;
        public static final int more_member_view = R.id.more_member_view;
        public static final int memberPanel = R.id.memberPanel;
        public static final int inviteButton = R.id.inviteButton;
        public static final int add_button_label = R.id.add_button_label;
        public static final int add_icon = R.id.add_icon;
        public static final int titleView = R.id.titleView;
        public static final int submit_view = R.id.submit_view;
        public static final int group_member_panel = R.id.group_member_panel;
        public static final int chat_member_panel = R.id.chat_member_panel;
        public static final int chat_member_grid = R.id.chat_member_grid;
        public static final int parent_section = R.id.parent_section;
        public static final int staff_section = R.id.staff_section;
        public static final int staff_grid = R.id.staff_grid;
        public static final int parent_grid = R.id.parent_grid;
        public static final int staff_count = R.id.staff_count;
        public static final int head_teacher_name = R.id.head_teacher_name;
        public static final int parent_count = R.id.parent_count;
        public static final int active_count = R.id.active_count;
        public static final int inactive_count = R.id.inactive_count;
        public static final int layout_input = R.id.layout_input;
        public static final int fragment_msg_list = R.id.fragment_msg_list;
        public static final int fragment_reply = R.id.fragment_reply;
        public static final int input_panel = R.id.input_panel;
        public static final int msg_list_fragment = R.id.msg_list_fragment;
        public static final int reply_fragment = R.id.reply_fragment;
    }

    /**
     * Drawable ids, usable wherever an int drawable resource is expected, such as the iconRes of
     * an ActionItem.
     */
    public static final class drawable {
        public static final int ic_action_primary = R.drawable.ic_action_primary;
        public static final int ic_action_secondary = R.drawable.ic_action_secondary;
        public static final int praise_icon = R.drawable.praise_icon;
        public static final int comment_icon = R.drawable.comment_icon;
    }

    /**
     * Style ids; PopupAnimation and popup_anim are two separate resources, not two names for one.
     */
    public static final class style {
        public static final int PopupAnimation = R.style.PopupAnimation;
        public static final int popup_anim = R.style.popup_anim;
    }
}
