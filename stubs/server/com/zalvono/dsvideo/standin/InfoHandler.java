package com.zalvono.dsvideo.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the media server: the video service's info for the logged-in user
 * (SYNO.VideoStation.Info getinfo, SYNO.VideoStation2.Info get).
 */
class InfoHandler implements StandInServer.Handler {

    private final StandInState state;

    InfoHandler(StandInState state) {
        this.state = state;
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        boolean v2 = call.api.equals("SYNO.VideoStation2.Info");
        if (!call.method.equals(v2 ? "get" : "getinfo")) {
            throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
        }
        StandInState.Account user = call.requireSession().account;
        boolean transcode = state.settingFlag("transcode");
        boolean remux = state.settingFlag("remux");

        JsonObject privilege = new JsonObject();
        privilege.addProperty("dtv", user.dtv);
        privilege.addProperty("renderer", user.renderer);
        privilege.addProperty("sharing", user.sharing);
        privilege.addProperty("offline_conversion", user.offlineConversion);

        JsonObject data = new JsonObject();
        data.addProperty("version", state.setting("version"));
        data.addProperty("version_string", state.setting("version_string"));
        data.addProperty("is_manager", user.manager);
        data.addProperty("is_dtv_enabled", state.settingFlag("dtv_enabled"));
        data.addProperty("is_subtitle_search_enabled", state.settingFlag("subtitle_search"));
        data.add("privilege", privilege);
        if (v2) {
            data.addProperty("timezone", state.setting("timezone"));
            data.addProperty("timezone_offset", Integer.parseInt(state.setting("timezone_offset")));
            JsonObject capability = new JsonObject();
            capability.addProperty("transcode", transcode);
            capability.addProperty("remux", remux);
            capability.addProperty("software_transcode", transcode);
            capability.addProperty("hardware_transcode", false);
            capability.addProperty("fhd_hardware_transcode", false);
            capability.addProperty("dtv_transcode", transcode && state.settingFlag("dtv_enabled"));
            data.add("transcoding_capability", capability);
            if (call.version >= 4) {
                JsonObject ame = new JsonObject();
                // The media extension is always reported as installed and licensed here, with
                // major version 3 and never broken; the real service reads these from the package
                // installed on the host.
                ame.addProperty("is_ame_install", true);
                ame.addProperty("has_license", true);
                ame.addProperty("has_aac", state.hasCodec("aac"));
                ame.addProperty("has_hevc", state.hasCodec("hevc"));
                ame.addProperty("is_aac_activated", state.hasCodec("aac"));
                ame.addProperty("is_ame_broken", false);
                ame.addProperty("ame_major_version", 3);
                data.add("ame_status", ame);
                data.addProperty("need_aac", false);
                data.addProperty("need_hevc", false);
            }
        } else {
            data.addProperty("support_transcode", transcode);
            data.addProperty("support_remux", remux);
            data.addProperty("support_software_transcode", transcode);
            data.addProperty("support_hardware_transcode", false);
            data.addProperty("support_dtv_transcode", transcode && state.settingFlag("dtv_enabled"));
            data.addProperty("support_appletv_os", true);
        }
        return data;
    }
}
