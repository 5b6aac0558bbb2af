/*
 * Checks UniShortVideoModule's page-callable methods end to end under Robolectric. Each check goes
 * through Example.call, which binds a module to a host activity, invokes the named method and
 * plays the camera and gallery pages with a Device. Test videos are generated with the ffmpeg
 * command-line tool and measured with ffprobe, so both must be on the PATH. A success must carry
 * code 0, the success message and a path under the app's external files dir, and the output's
 * width, height and frame rate are probed. A failure must come back as code 100 with an empty
 * path.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.luck.picture.lib.app.PictureAppMaster;

import io.dcloud.uniplugin.device.Device;
import io.dcloud.uniplugin.picture_selector.GlideEngine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import uni.dcloud.io.uniplugin_module.R;

@RunWith(RobolectricTestRunner.class)
public class UniShortVideoModuleTest {
    /** A test video made with ffmpeg: WIDTHxHEIGHT, the given seconds long. */
    static File video(String size, int seconds) throws Exception {
        // Each call makes a new temporary file. testsrc is ffmpeg's generated pattern at 30 frames
        // a second, which is why an output that is not re-timed probes as 30/1.
        File file = File.createTempFile("video", ".mp4");
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=30:duration=" + seconds,
                "-pix_fmt", "yuv420p", file.getPath());
        return file;
    }

    /** width,height,frame rate of a video's first stream, as ffprobe gives them. */
    static String probe(String path) throws Exception {
        // csv=p=0 prints the three values comma-separated without a section name, for example
        // 640,360,25/1 after a 1920x1080 input is compressed.
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height,r_frame_rate",
                "-of", "csv=p=0", path).trim();
    }

    private static String run(String... command) throws Exception {
        // Standard error is merged into standard output, so a failing tool's message becomes the
        // IOException text. The output is read fully before waitFor, so the process cannot stall
        // on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(out);
        }
        return out;
    }

    static JSONObject call(Device device, String method, Object... args) throws Exception {
        // Arguments are matched to the method's parameters by position and converted to each
        // parameter's type by Example.call. A UniJSCallback parameter gets the recording callback
        // instead of a value from args. The cast requires the callback result, or else the return
        // value, to be a JSONObject.
        return (JSONObject) Example.call(device, method, (com.alibaba.fastjson.JSONArray) JSON.toJSON(args));
    }

    static String succeeded(JSONObject result) {
        assertEquals(0, result.get("code"));
        assertEquals("操作成功", result.get("message"));
        String path = result.getString("path");
        // Outputs must be named RVAC_ plus digits plus .mp4 inside RVAC under the external files
        // dir, for example RVAC/RVAC_123.mp4.
        String dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/RVAC/RVAC_";
        assertTrue(path, path.startsWith(dir) && path.substring(dir.length()).matches("\\d+\\.mp4"));
        return path;
    }

    @Test
    public void testFunctionsAnswerSuccess() throws Exception {
        // Both must answer a fixed {"code":"success"}; the async one is called with an empty
        // JSONObject.
        assertEquals("{\"code\":\"success\"}", call(new Device(null, false), "testSyncFunc").toJSONString());
        assertEquals("{\"code\":\"success\"}", call(new Device(null, false), "testAsyncFunc", new JSONObject()).toJSONString());
    }

    @Test
    public void compressesAGivenVideoToFitTheTarget() throws Exception {
        File in = video("1920x1080", 2);
        // The last two numbers are the bounds the video is fitted into while keeping its aspect
        // ratio. 1920x1080 scaled by 640/1920 gives 640x360, and 25 becomes the output frame rate.
        JSONObject result = call(new Device(null, false), "videoPathCompressAsync", in.getPath(), 15, 1500, 25, 640, 640);
        assertEquals("640,360,25/1", probe(succeeded(result)));
        // The loading dialog is the latest one Robolectric recorded. Its hint must show a
        // percentage, and once the callback has run the dialog must no longer be showing.
        Dialog loading = ShadowDialog.getLatestDialog();
        String hint = ((TextView) loading.findViewById(R.id.tv_hint)).getText().toString();
        assertTrue(hint, hint.matches("视频处理中\\.\\.\\.\\d+%"));
        assertFalse(loading.isShowing());
        // a phone's portrait video is stored on its side, and ffmpeg turns it upright
        File portrait = File.createTempFile("portrait", ".mp4");
        // -c copy keeps the frames at 1920x1080 and only sets a rotation on the stream. Turned
        // upright the picture is 1080x1920, which fits 640x640 as 360x640.
        run("ffmpeg", "-v", "error", "-y", "-i", in.getPath(), "-c", "copy", "-metadata:s:v:0", "rotate=90", portrait.getPath());
        result = call(new Device(null, false), "videoPathCompressAsync", portrait.getPath(), 15, 1500, 25, 640, 640);
        assertEquals("360,640,25/1", probe(succeeded(result)));
    }

    @Test
    public void keepsTheSizeWhenTheTargetIsLarger() throws Exception {
        File in = video("320x240", 1);
        JSONObject result = call(new Device(null, false), "videoPathCompressAsync", "file://" + in.getPath(), 15, 800, 25, 1080, 1920);
        assertEquals("320,240,25/1", probe(succeeded(result)));
    }

    @Test
    public void aMissingFileFailsAtOnce() throws Exception {
        for (String method : new String[]{"videoPathCompressAsync", "videoPathTransposeAsync"}) {
            // The transpose method takes a path and an angle, while the compress method takes the
            // path and five numbers. Both must give the same code-100 answer for a path that
            // doesn't exist.
            Object[] args = method.equals("videoPathTransposeAsync") ? new Object[]{"/no/such.mp4", 90}
                    : new Object[]{"/no/such.mp4", 15, 1500, 25, 640, 640};
            JSONObject result = call(new Device(null, false), method, args);
            assertEquals(JSON.parseObject("{\"code\":100,\"message\":\"文件不存在，请重新选择文件\",\"path\":\"\"}"), result);
        }
    }

    @Test
    public void failuresReachThePage() throws Exception {
        // a recording with sound alone has no picture to compress; ffmpeg can't rotate a text file
        File sound = File.createTempFile("sound", ".mp4");
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=1", sound.getPath());
        JSONObject unreadable = JSON.parseObject("{\"code\":100,\"message\":\"视频文件读取失败，请重新选择\",\"path\":\"\"}");
        assertEquals(unreadable, call(new Device(null, false), "videoPathCompressAsync", sound.getPath(), 15, 1500, 25, 640, 640));
        // Given as the camera's recording or as the gallery's only video, the sound-only file must
        // fail the same way on the record and pick paths.
        assertEquals(unreadable, call(new Device(sound, false), "recordVideoAndCompressAsync", 15, 1500, 25, 640, 640));
        assertEquals(unreadable, call(new Device(sound, false), "selectVideoAndCompressAsync", 15, 1500, 25, 640, 640));
        File text = File.createTempFile("text", ".mp4");
        Files.writeString(text.toPath(), "hello");
        // A transpose failure passes ffmpeg's own error text through, so only the end of the
        // message is checked.
        JSONObject result = call(new Device(null, false), "videoPathTransposeAsync", text.getPath(), 90);
        assertEquals(100, result.get("code"));
        assertTrue(result.getString("message"), result.getString("message").endsWith("Invalid data found when processing input"));
    }

    @Test
    public void rotatesAQuarterTurnAndReencodesOtherValues() throws Exception {
        File in = video("320x240", 1);
        // A quarter turn of -90 swaps 320x240 to 240x320. 45 is not a quarter turn, so the video
        // is re-encoded at 320x240. Both outputs keep the source's 30 fps.
        assertEquals("240,320,30/1", probe(succeeded(call(new Device(null, false), "videoPathTransposeAsync", in.getPath(), -90))));
        assertEquals("320,240,30/1", probe(succeeded(call(new Device(null, false), "videoPathTransposeAsync", in.getPath(), 45))));
    }

    @Test
    public void recordsWithTheCameraAndCompresses() throws Exception {
        File in = video("1920x1080", 1);
        // With leave false, Device answers the capture request by writing the given video to the
        // uri the request names.
        JSONObject result = call(new Device(in, false), "recordVideoAndCompressAsync", 15, 1500, 25, 640, 640);
        assertEquals("640,360,25/1", probe(succeeded(result)));
    }

    @Test
    public void picksFromTheGalleryAndCompresses() throws Exception {
        File in = video("1920x1080", 1);
        // Device ticks the first video in the gallery and sends it, and the module then compresses
        // it like a recording.
        JSONObject result = call(new Device(in, false), "selectVideoAndCompressAsync", 15, 1500, 25, 640, 640);
        assertEquals("640,360,25/1", probe(succeeded(result)));
    }

    @Test
    public void leavingTheCameraOrGalleryCancels() throws Exception {
        File in = video("320x240", 2);
        JSONObject cancelled = JSON.parseObject("{\"code\":100,\"message\":\"操作取消\",\"path\":\"\"}");
        // With leave true, the user leaves the camera or presses back on the gallery, and both
        // must report a cancellation.
        assertEquals(cancelled, call(new Device(in, true), "recordVideoAndCompressAsync", 15, 1500, 25, 640, 640));
        assertEquals(cancelled, call(new Device(in, true), "selectVideoAndCompressAsync", 15, 1500, 25, 640, 640));
        // a video longer than the maximum is not listed, so the user closes the empty gallery
        assertEquals(cancelled, call(new Device(in, false), "selectVideoAndCompressAsync", 1, 1500, 25, 640, 640));
    }

    @Test
    public void gotoNativePageLogsTheRecording() throws Exception {
        // gotoNativePage returns nothing to check, so the test searches the Robolectric log for
        // its recording result with code 0.
        call(new Device(video("320x240", 1), false), "gotoNativePage");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("录制调用结果返回：") && log.msg.contains("\"code\":0")));
    }

    @Test
    public void theModuleIsPictureSelectorsApp() throws Exception {
        // Any call binds a module. Afterwards PictureSelector's app master must hold the
        // Application and an engine that yields the shared GlideEngine.
        call(new Device(null, false), "testSyncFunc");
        assertEquals(RuntimeEnvironment.getApplication(), PictureAppMaster.getInstance().getAppContext());
        assertEquals(GlideEngine.createGlideEngine(), PictureAppMaster.getInstance().getPictureSelectorEngine().createEngine());
    }
}
