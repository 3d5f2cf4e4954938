package com.zalvono.dsvideo.standin;

import com.google.gson.JsonElement;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the media server: video posters (SYNO.VideoStation.Poster getimage with id and
 * type) and backdrops (SYNO.VideoStation.Backdrop get with mapper_id). The server has no artwork,
 * so a poster is a plain placeholder: a 2:3 PNG in one colour a video type (movie blue, TV show
 * green, episode teal, home video orange, recording purple), a backdrop the same in 16:9. An
 * unknown id gets 101.
 */
class PosterHandler implements StandInServer.Handler {

    private static final Map<String, Integer> COLOURS = Map.of("movie", 0x1E5AA8, "tvshow", 0x2E7D32,
            "tvshow_episode", 0x00796B, "home_video", 0xEF6C00, "tv_record", 0x6A1B9A);

    private final StandInState state;

    PosterHandler(StandInState state) {
        this.state = state;
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        boolean backdrop = call.api.endsWith("Backdrop");
        if (!call.method.equals(backdrop ? "get" : "getimage")) throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
        call.requireSession();
        int id = VideoQuery.intParam(call, backdrop ? "mapper_id" : "id", -1);
        JsonElement type = null;
        synchronized (state) {
            for (com.google.gson.JsonObject video : state.videos) {
                if (video.get(backdrop ? "mapper_id" : "id").getAsInt() == id) type = video.get("type");
            }
        }
        if (type == null) throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        BufferedImage image = backdrop ? new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
                : new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
        int colour = COLOURS.getOrDefault(type.getAsString(), 0x607D8B);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        call.rawType = "image/png";
        call.rawBody = png.toByteArray();
        return null;
    }
}
