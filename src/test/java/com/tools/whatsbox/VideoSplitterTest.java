/*
 * Drives one split end to end: the host's ffmpeg makes a 75-second clip, the clip is picked
 * through the home menu, the screen is told its length, Split Video is pressed, and ffprobe
 * measures the shared parts. The run replaces two pieces of static state, the reported CPU ABI and
 * the FFmpeg singleton. tearDown restores the ABI, clears the singleton and destroys the screen
 * held in controller. The host must provide ffmpeg, ffprobe and /usr/bin/ffmpeg.
 */
package com.tools.whatsbox;

import static com.tools.whatsbox.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.TextView;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.tools.whatsbox.util.FfHelper;
import com.tools.whatsbox.util.Temp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/** The video splitter, from the home menu's pick to the shared parts cut by the host's ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class VideoSplitterTest {

    ActivityController<VideoSplitterActivity> controller;
    /**
     * Read when the test object is made, before the test replaces the ABI, so tearDown can restore
     * it.
     */
    final String abi = Build.CPU_ABI;

    @Before
    public void setUp() throws Exception {
        resetDatabase();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy(); // ends the screen's polling threads
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        // Clearing the singleton keeps an instance made under the replaced ABI out of later tests.
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
    }

    static String run(String... command) throws Exception {
        // Errors are merged into the output, and all output is read before waitFor so the process
        // cannot block on a full pipe; a nonzero exit fails with that output as the message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes()).trim();
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    @Test
    public void splitsPickedVideoIntoThirtySecondPartsAndSharesThem() throws Exception {
        String video = new File(Files.createTempDirectory("split").toFile(), "clip.mp4").getPath();
        // 75 s of test pattern at 160x120 and 5 frames a second; -g 1 makes every frame a
        // keyframe, so a cut can fall on any frame.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=75:size=160x120:rate=5", "-c:v", "mpeg4", "-g", "1", video);
        // Debian's ffmpeg where the library runs its binary. Robolectric's ABI (armeabi-v7a) makes
        // loadBinary ask a JNI library this host lacks, and x86 would replace the binary; an ABI the
        // library has no binary for leaves it in place ("not supported", which FfHelper logs).
        File binary = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ffmpeg");
        // The old file is deleted first because createSymbolicLink fails when a file of that name
        // already exists.
        binary.delete();
        Files.createSymbolicLink(binary.toPath(), Paths.get("/usr/bin/ffmpeg"));
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");

        Robolectric.setupContentProvider(StatusesTest.PickProvider.class, "test.media");
        HomeActivity home = start(HomeActivity.class, null);
        tap(home.getWindow().getDecorView(), "Video Splitter");
        Intent pick = next(home);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // RESULT_OK with the clip hands the pick back to the home screen; idling lets it handle
        // the result and start the splitter, whose intent next then takes.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, StatusesTest.picked(new File(video)));
        idle();
        controller = Robolectric.buildActivity(VideoSplitterActivity.class, next(home)).setup();
        idle();
        VideoSplitterActivity splitter = controller.get();
        // The link is still in place, so the screen will run the host's binary.
        assertTrue(binary.exists());
        // onCreate and onResume each start the clock's polling; one of them keeps running.
        waitFor(() -> Thread.getAllStackTraces().values().stream().filter(s -> Arrays.stream(s)
                .anyMatch(f -> f.getClassName().equals(VideoSplitterActivity.class.getName() + "$1"))).count() == 1);

        // The player reports the length, as the device's would.
        VideoView view = splitter.findViewById(R.id.video_view);
        assertEquals(video, shadowOf(view).getVideoPath());
        shadowOf(view).setDuration(75000);
        // Registers a length of 75000 ms for the clip so the MediaPlayer below prepares with it;
        // the prepared player then goes to the screen's own listener.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(75000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video);
        player.prepare();
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        idle();
        // 75000 ms is 75 s, shown as hours, minutes and seconds: 0:01:15.
        assertEquals("0:01:15", ((TextView) splitter.findViewById(R.id.tv_end)).getText().toString());
        // 75 s in 30 s parts is 2.5, counted as 3 parts.
        assertEquals("No of Parts: 3", ((TextView) splitter.findViewById(R.id.tv_parts)).getText().toString());

        tap(splitter.getWindow().getDecorView(), "Split Video");
        // Splitting runs off the main thread; peek leaves the intent queued, so waitFor can poll
        // and next below still finds it.
        waitFor(() -> shadowOf(splitter).peekNextStartedActivity() != null);
        Intent share = next(splitter);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        List<Uri> parts = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two full 30 s parts and the remaining 15 s add up to the clip's 75 s.
        double[] expected = {30, 30, 15};
        assertEquals(3, parts.size());
        for (int i = 0; i < 3; i++) {
            File part = new File(parts.get(i).getPath());
            // Each part must sit in the temp folder under Temp.rootPath and, as ffprobe measures
            // it, be within 0.5 s of its expected length.
            assertEquals(new File(Temp.rootPath, "temp"), part.getParentFile());
            assertEquals(expected[i], Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries",
                    "format=duration", "-of", "csv=p=0", part.getPath())), 0.5);
        }
        // A single command's progress dialog closes when the command ends.
        splitter.ffHelper.execFFmpegBinary(new String[]{"-version"});
        // The dialog is already showing when the call returns, before the command has finished.
        assertTrue(FfHelper.progressDialog.isShowing());
        waitFor(() -> !FfHelper.progressDialog.isShowing());
    }
}
