/*
 * Lets the user pick or type a server address and saves it through UserApp. Choosing an entry only
 * fills the switch_ed field; the doSaveAddr command reads that field, stores it and closes the
 * screen.
 */
package com.lorrazo.sq_account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActivity;

public class SwitchServerAddrActivity extends CtActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Always overwrites any layout extra the caller passed, before the inherited creation
        // runs.
        this.getIntent().putExtra("layout","act_switch_service");
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean doExecUrl(View currentView, String urlExec) {
        if (urlExec.startsWith("cmd://chooseSvrAddr/")) {
            showServerChooser();
            return true;
        }
        if (urlExec.startsWith("cmd://doSaveAddr/")) {
            String newAddr = getViewValue("switch_ed");
            // An empty or spaces-only entry shows a toast and keeps the screen open; any other
            // entry is stored as typed, without trimming.
            if (newAddr==null || newAddr.trim().length()==0) UserApp.showShortToast("请输入服务地址"); else {
                UserApp.setServerAddr(newAddr);
                UserApp.showShortToast("服务地址切换为："+newAddr);
                finish();
            }
            return true;
        }
        return super.doExecUrl(currentView, urlExec);
    }

    private void showServerChooser() {
        // The list is each newline-separated entry of serverUrl plus a final label entry showing
        // the current base URL.
        final String[] servers = (UserApp.serverUrl+"\n当前服务("+UserApp.getCurrentBaseUrl()+")").split("\n");
        AlertDialog.Builder dlg = UserApp.createAlertBuilder((Context) this);
        dlg.setTitle("选择服务地址");
        int defaultChoose = 0;
        // Preselects the first entry equal to the saved address, or index 0 when none matches.
        for (int i=0; i<servers.length; i++) if (servers[i].equals(UserApp.getServerAddr())) { defaultChoose = i;break;}
        dlg.setSingleChoiceItems(servers, defaultChoose, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                UserApp.dismissDialog(dialogInterface);
                String sAddr = servers[i];
                // Picking the label entry puts the bare current base URL into the field instead of
                // the label text.
                if (sAddr.startsWith("当前服务")) sAddr = UserApp.getCurrentBaseUrl();
                setViewValue("switch_ed",sAddr);
            }
        });
        UserApp.showDialog(dlg.create());
    }
}
