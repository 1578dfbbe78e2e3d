/*
 * Shared string keys and integer codes used as Intent extra names, broadcast action names and
 * callback codes between the SDK and the app; RamdonPasswordReceiver matches its broadcasts
 * against these action strings and reads their extras by these keys.
 */
package com.dortador.sdk;

public class Consts {

	public static final String DORTADOR_TOKEN = "dortador_token";
	public static final String DORTADOR_RANDOM_PASSWORD = "dortador_random_password";
	public static final String DORTADOR_IS_VIDEO = "dortador_is_video";
	public static final String DORTADOR_DOMAIN_SN = "dortador_domain_sn";
	public static final String DORTADOR_DEAL_TIME = "dortador_deal_time";
	public static final String DORTADOR_USER_NAME = "dortador_username";
	public static final String DORTADOR_DOOR_NAME = "dortador_door_name";
	public static final String DORTADOR_RANDOM_PASSWORD_DEADLINE = "dortador_random_password_deadline";
	public static final String DORTADOR_PATH = "dortador_path_url";
	public static final String DORTADOR_SPEAKER_ENABLED = "dortador_speaker_enabled";
	public static final String DORTADOR_IS_CALL_KEY = "dortador_is_call_key";
	public static final String DORTADOR_CALL_INCOMING = "dortador_call_incoming";
	public static final String DORTADOR_EARLY_MEDIA = "dortador_early_media";
	public static final String DORTADOR_FROM_SIP_DOMAIN = "dortador_from_sip_domain";
	public static final String DORTADOR_FROM_SIP_NUMBER = "dortador_from_sip_number";
	public static final String DORTADOR_NEIGBOR_ID = "dortador_neigbor_id";
    public static final String DORTADOR_NEIGBIOR_NAME_KEY = "dortador_neigbiorName";
	/**
	 * Broadcast action names; RamdonPasswordReceiver compares intent.getAction() with the
	 * token-fail and random-code actions to pick its branch.
	 */
	public static final String DORTADOR_TOKEN_FAIL_ACTION = "com.dortador.sdk.action.token.fail";
    public static final String DORTADOR_GET_TOKEN_FAIL_ACTION = "com.dortador.sdk.action.get.token.fail";
	public static final String DORTADOR_RANDOM_CODE_ACTION = "com.dortador.sdk.action.random.code";
	public static final String DORTADOR_CALLBACK_CODE = "dortador_callback_code";
	public static final String DORTADOR_ERROR_MSG = "dortador_error_msg";
    /**
     * Compared with equals against the error-message extra of a token-fail broadcast; only an
     * exact match starts the token re-fetch.
     */
    public static final String AGAIN_GET_TOKEN_ERROR_MSG = "token重新获取失败";


    public static final int OPEN_LOCK_CODE = 1;//开锁
    public static final int PASSWORD_OPEN_LOCK_CODE = 2;//密码开锁
	public static final int NOT_BACKCALL = 0;//0不需要回拨
    /**
     * Compared with the parsed error_no of the token reload; a match means the login is no longer
     * valid, and no new token is requested.
     */
    public static final int TONEK_FAIL_ERROR_CODE = 3;

	/**
	 * Private constructor so the class is used only for its constants.
	 */
	private Consts() {

	}

}
