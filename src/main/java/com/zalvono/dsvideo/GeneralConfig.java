/*
 * Stores app-wide playback, subtitle and permission settings as static getter/setter pairs over
 * one private SharedPreferences file named by PREF_NAME, reached through App.getContext(). Setters
 * write with apply(), which updates the in-memory values at once and saves to disk in the
 * background, so a getter called right after a setter already sees the new value. Each getter
 * supplies its own default for a key that was never written, and defaults differ from key to key.
 */
package com.zalvono.dsvideo;

import android.content.Context;

public class GeneralConfig {
    /**
     * Name of the SharedPreferences file shared by every setting in this class.
     */
    private static final String PREF_NAME = "general_pref";

    private static final String CAN_SEARCH_SUB = "can_search_sub";
    private static final String AUTO_DOWNLOAD_SUBTITLE = "auto_download_subtitle";
    private static final String SUPPORT_REMUX = "support_remux";
    private static final String SUPPORT_TRANSCODE = "support_transcode";
    /**
     * The stored key is "is_manager" whatever the constant's spelling; changing the string would
     * lose values already saved.
     */
    private static final String IS_MANANGER = "is_manager";
    private static final String QUALITY = "quality";
    /**
     * Key strings are what is persisted; renaming one makes existing installs fall back to the
     * getter default.
     */
    private static final String AC3_PASSTHROUGH_2 = "ac3_passthrough_2";
    private static final String AC3_PASSTHROUGH_THIRD_PARTY = "ac3_passthrough_third_party";
    private static final String DTS_PASSTHROUGH = "dts_passthrough";
    private static final String ENABLE_SUBTITLE_SEARCH = "enable_subtitle_search";
    private static final String ENABLE_TRANSCODE = "enable_transcode";
    private static final String MX_PLAYER_INSTALL_HINT = "mxplayer_install_hint";
    private static final String DISPLAY_UNWATCH_MARK = "display_unwatch_mark";
    private static final String FORCE_OPEN_THIRD_PARTY_PLAYER = "force_open_third_party_player";

    public static void setEnableSearchSub(boolean enable) {
        // apply() does not wait for the disk write or report failure.
        App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(CAN_SEARCH_SUB, enable)
                .apply();
    }

    public static boolean enableSearchSub() {
        // False until setEnableSearchSub(true) has been called.
        return App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(CAN_SEARCH_SUB, false);
    }

    public static void setIsAutoDownloadSubtitle(boolean value) {
        App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(AUTO_DOWNLOAD_SUBTITLE, value)
                .apply();
    }

    public static boolean isAutoDownloadSubtitle() {
        // Defaults to true, unlike the subtitle search flag above.
        return App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(AUTO_DOWNLOAD_SUBTITLE, true);
    }

    public static void setSupportRemux(boolean value) {
        App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(SUPPORT_REMUX, value)
                .apply();
    }

    public static boolean supportRemux() {
        // Defaults to true when never set.
        return App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(SUPPORT_REMUX, true);
    }

    public static void setSupportTranscode(boolean value) {
        App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(SUPPORT_TRANSCODE, value)
                .apply();
    }

    public static boolean supportTranscode() {
        // Defaults to false; this is a separate key from ENABLE_TRANSCODE, which defaults to true.
        return App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(SUPPORT_TRANSCODE, false);
    }

    public static void setIsManager(boolean value) {
        App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(IS_MANANGER, value)
                .apply();
    }

    public static boolean isManager() {
        // False unless setIsManager(true) was stored earlier.
        return App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(IS_MANANGER, false);
    }

    public static void setPlayQuality(String value) {
        // Passing null to putString removes the key, so the getter then returns its default
        // "high".
        App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(QUALITY, value)
                .apply();
    }

    public static String getPlayQuality() {
        // Returns "high" when the key is missing or was removed by a null value.
        return App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(QUALITY, "high");
    }

    public static void setAc3PassThroughSetting(String value) {
        App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(AC3_PASSTHROUGH_2, value)
                .apply();
    }

    public static String getAC3PassThroughSetting() {
        // Returns "pass_through_auto" until a value is stored.
        return App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(AC3_PASSTHROUGH_2, "pass_through_auto");
    }

    public static void setAc3PassThroughThirdPartySetting(String value) {
        App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(AC3_PASSTHROUGH_THIRD_PARTY, value)
                .apply();
    }

    public static String getAC3PassThroughThirdPartySetting() {
        // Defaults to "pass_through_disable", unlike the other pass-through settings, which
        // default to "pass_through_auto".
        return App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(AC3_PASSTHROUGH_THIRD_PARTY, "pass_through_disable");
    }

    public static void setDtsPassThroughSetting(String value) {
        App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(DTS_PASSTHROUGH, value)
                .apply();
    }

    public static String getDtsPassThroughSetting() {
        // Returns "pass_through_auto" when unset.
        return App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(DTS_PASSTHROUGH, "pass_through_auto");
    }

    public static void setEnableTranscode(boolean value) {
        App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(ENABLE_TRANSCODE, value)
                .apply();
    }

    public static boolean enableTranscode() {
        // Defaults to true, independently of supportTranscode.
        return App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(ENABLE_TRANSCODE, true);
    }

    public static void setIsShowMXPlayerInstallHint(boolean value) {
        App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(MX_PLAYER_INSTALL_HINT, value)
                .apply();
    }

    public static boolean showMXPlayerInstallHint() {
        // True until setIsShowMXPlayerInstallHint(false) is stored.
        return App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(MX_PLAYER_INSTALL_HINT, true);
    }

    public static void setIsDisplayUnWatchMark(boolean value) {
        App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(DISPLAY_UNWATCH_MARK, value)
                .apply();
    }

    public static boolean displayUnWatchMark() {
        // Defaults to false.
        return App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(DISPLAY_UNWATCH_MARK, false);
    }

    public static void setForceOpenThirdPartyPlayer(boolean value) {
        App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(FORCE_OPEN_THIRD_PARTY_PLAYER, value)
                .apply();
    }

    public static boolean isForceOpenThirdPartyPlayer() {
        // Defaults to false, so the third-party player is not forced unless enabled.
        return App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(FORCE_OPEN_THIRD_PARTY_PLAYER, false);
    }
}
