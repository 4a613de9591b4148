/*
 * Plays a video whose path comes from the launching intent, lets the user select a range on a seek
 * bar, and builds one ffmpeg stream-copy command for each 30-second slice of that range. onCreate
 * sets up a temp output folder under Temp.rootPath, wires the views, starts preparing playback and
 * starts a polling thread. The prepared listener sets the seek bar range and the play/pause
 * handler, so the play button has no click handler until the player is prepared. The poller
 * updates the playing time and pauses at the selected end; onPause and onDestroy stop it through
 * runThread, and onResume starts a fresh one. onTrim fills the static command and output lists,
 * then calls ffHelper.execCommandList().
 */
package com.tools.whatsbox;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.tools.whatsbox.util.FfHelper;
import com.tools.whatsbox.util.Temp;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.florescu.android.rangeseekbar.RangeSeekBar;

/**
 * Trims one video into consecutive 30-second parts using ffmpeg stream copy. Range seek bar values
 * are milliseconds; getStartSeconds(), getEndSeconds() and getDuration() are whole seconds.
 */
public class VideoSplitterActivity extends AppCompatActivity {
    /**
     * Starts as Temp.rootPath; onCreate replaces it with the temp subfolder's absolute path plus a
     * trailing slash, so output names are appended to it directly.
     */
    String rootPath;
    /**
     * Set in onCreate; onDestroy clears it only while it still points at this instance, so a newer
     * instance's value is kept.
     */
    public static Context context;
    /**
     * Holds the displayed part count minus one, so the label adds 1 back.
     */
    int noOfPartsWhileTrim;
    Runnable runnable;
    /**
     * Rebuilt on each onTrim call, holding one String[] of ffmpeg arguments per output part.
     */
    public static ArrayList<String[]> complexCommandList;
    FfHelper ffHelper;
    /**
     * Output paths as Uris, in the same order as the commands in complexCommandList.
     */
    public static ArrayList<Uri> exportedFileArrayList;
    File directory;
    private TextView tvEndTime,tvStartTime,tvPlayingTime,tvVideoLength,tvNoOfParts;
    RangeSeekBar rangeSeekBar;
    ImageView playPause;
    VideoView videoView;
    /**
     * Copied from videoPath in onVideoSelect; it is the ffmpeg input, and its last path segment
     * ends every output name.
     */
    private String path = "";
    /**
     * Volatile because the main thread writes it and the polling thread reads it.
     */
    private volatile boolean runThread=true;
    String videoPath;
    /**
     * Shared scratch value in whole seconds, overwritten by the poller, onPrepared and
     * getFormatedTime.
     */
    int duration;
    /**
     * The current poller; the loop compares itself against this field, so an older thread ends
     * once onResume replaces it.
     */
    volatile Thread thread;
    /**
     * Whole seconds from onPrepared, divided as ints before widening, so the fraction is dropped;
     * onTrim only logs it.
     */
    double totalDuration = 0;
    int videoHeight,videoWidth,changedHeight,changedWidth;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_splitter);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Video Trimmer");

        rootPath = Temp.rootPath;
        // Requires extras carrying "video_path"; getExtras() is dereferenced directly.
        videoPath = getIntent().getExtras().getString("video_path");



        // mkdir creates only the last path component, so the root folder is made first and then
        // its temp child.
        directory = new File(rootPath);
        if(!directory.exists())
            directory.mkdir();

        directory = new File(directory , "temp");
        if(!directory.exists())
            directory.mkdir();

        rootPath = directory.getAbsolutePath()+"/";

        context = this;

        // findViews must run first because onVideoSelect uses videoView and the text views it
        // looks up.
        findViews();
        onVideoSelect();
        // onResume, which runs after onCreate, replaces the thread started here with a new one
        // running the same runnable; the first thread exits at its next loop check.
        initialize();



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initialize() {
        this.ffHelper = new FfHelper(this);
        ffHelper.loadFFMpegBinary();
        backgroundThread();
    }

    private void backgroundThread() {

        this.runnable = new Runnable() {
            // Built when backgroundThread() runs from onCreate, so the posted updates run on the
            // main thread.
            private final Handler handler= new Handler();
            private long startTime=System.currentTimeMillis();
            public void run() {
                // A thread that onResume has replaced with a new one ends as well.
                while (runThread && thread == Thread.currentThread()) {
                    if (videoView.isPlaying()){
                        Log.e("curnt pos: "+videoView.getCurrentPosition(),"max range: "+Integer.parseInt( String.valueOf(rangeSeekBar.getSelectedMaxValue())));
                        // Posting to the handler keeps every view read and write on the main
                        // thread.
                        handler.post(new Runnable() {
                            public void run() {

                                String time = null;

                                // Example: selection ends at 45000 ms and the position is 45200
                                // ms, so playback pauses and the label shows 0:00:45, the range
                                // end rather than the actual position.
                                if (videoView.getCurrentPosition() >= Integer.parseInt(String.valueOf(rangeSeekBar.getSelectedMaxValue()))) {
                                    playPause.setImageResource(R.drawable.ic_play);
                                    videoView.pause();
                                    // Example: 3725 s gives hours 1, minutes 62 - 60 = 2, seconds
                                    // 3725 - 3600 - 120 = 5, shown as 1:02:05.
                                    duration = Integer.parseInt(String.valueOf(rangeSeekBar.getSelectedMaxValue())) / 1000;
                                    int hours = duration / 3600;
                                    int minutes = (duration / 60) - (hours * 60);
                                    int seconds = duration - (hours * 3600) - (minutes * 60);
                                    time = String.format("%d:%02d:%02d", hours, minutes, seconds);
                                } else {
                                    // Inside the range the label shows the current position
                                    // floored to whole seconds.
                                    duration = videoView.getCurrentPosition() / 1000;
                                    int hours = duration / 3600;
                                    int minutes = (duration / 60) - (hours * 60);
                                    int seconds = duration - (hours * 3600) - (minutes * 60);
                                    time = String.format("%d:%02d:%02d", hours, minutes, seconds);

                                }

                                tvPlayingTime.setText(time);

                            }
                        });

                        try {
                            // One second.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        this.thread=new Thread(runnable);
        thread.start();

    }
    private void findViews() {
        videoView = (VideoView) findViewById(R.id.video_view);
        tvNoOfParts = ((TextView) findViewById(R.id.tv_parts));
        rangeSeekBar = ((RangeSeekBar) findViewById(R.id.range_bar));
        playPause=(ImageView)findViewById(R.id.playpause);
        tvVideoLength=(TextView)findViewById(R.id.tv_duration);
        tvStartTime=(TextView)findViewById(R.id.tv_start);
        tvEndTime =(TextView)findViewById(R.id.tv_end);
        tvPlayingTime=(TextView)findViewById(R.id.tv_length);

        // Left empty; the time and part labels are updated by the touch listener below.
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar rangeSeekBar, Object minValue, Object maxValue) {


            }
        });

        // Runs for every touch event, including down, move and up, and returns false so the seek
        // bar still handles the drag. An OnTouchListener runs before the view's own onTouchEvent,
        // so the values read here are those left by the previous event.
        rangeSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Log.e("min: " + rangeSeekBar.getSelectedMinValue() , " max: "+ rangeSeekBar.getSelectedMaxValue());

                // Selected values are objects; parseInt of their string form gives milliseconds as
                // an int, and dividing by 1000 floors to whole seconds.
                int duration = Integer.parseInt(String.valueOf(rangeSeekBar.getSelectedMinValue())) / 1000;
                int hours = duration / 3600;
                int minutes = (duration / 60) - (hours * 60);
                int seconds = duration - (hours * 3600) - (minutes * 60);
                String timeStart = String.format("%d:%02d:%02d", hours, minutes, seconds);

                duration = Integer.parseInt(String.valueOf(rangeSeekBar.getSelectedMaxValue())) / 1000;
                hours = duration / 3600;
                minutes = (duration / 60) - (hours * 60);
                seconds = duration - (hours * 3600) - (minutes * 60);
                String timeEnd = String.format("%d:%02d:%02d", hours, minutes, seconds);

                tvStartTime.setText(timeStart);
                // Seeking to the range start makes the preview follow the left thumb.
                videoView.seekTo(Integer.parseInt(String.valueOf(rangeSeekBar.getSelectedMinValue())));
                tvEndTime.setText(timeEnd);

                // Each end is floored separately: 1900 ms to 32100 ms gives 32 - 1 = 31 s.
                int videoDuration = getEndSeconds() - getStartSeconds();
                hours = videoDuration / 3600;
                minutes = (videoDuration / 60) - (hours * 60);
                seconds = videoDuration - (hours * 3600) - (minutes * 60);
                String videoLength = String.format("%d:%02d:%02d", hours, minutes, seconds);
                tvVideoLength.setText("Duration: " + videoLength);

                // Example: 75 s gives 2 full parts plus a 15 s remainder, shown as 3. For 60 or 61
                // s, 2 drops to 1 and is shown as 2, as onTrim adds no part for a 0 or 1 s
                // remainder.
                noOfPartsWhileTrim = getDuration() / (30);
                if (getDuration() % (30) < 2) {
                    noOfPartsWhileTrim = noOfPartsWhileTrim - 1;
                }

                tvNoOfParts.setText("No of Parts: " + (1 + noOfPartsWhileTrim));
                return false;
            }
        });


    }

    /**
     * Floors the left thumb's milliseconds to whole seconds.
     */
    private int getStartSeconds() {
        int duration = Integer.parseInt(String.valueOf(rangeSeekBar.getSelectedMinValue())) / 1000;
        return duration;

    }

    /**
     * Difference of the two floored values, which the part count and onTrim both use.
     */
    public int getDuration() {
        return getEndSeconds() - getStartSeconds();
    }

    public int getEndSeconds() {
        int duration = Integer.parseInt(String.valueOf(rangeSeekBar.getSelectedMaxValue())) / 1000;
        return duration;
    }

    /**
     * Also overwrites the duration field as a side effect. Example: 95000 ms gives 0:01:35.
     */
    public String getFormatedTime(int millis) {

        duration = millis / 1000;

        int hours = duration / 3600;
        int minutes = (duration / 60) - (hours * 60);
        int seconds = duration - (hours * 3600) - (minutes * 60);
        String videoLength = String.format("%d:%02d:%02d", hours, minutes, seconds);

        return videoLength;
    }

    public void onTrim(View v) {

        // Example: a 75 s selection gives 2 full slices and a 15 s remainder.
        final int noOfParts = getDuration() / 30;
        final int balanceParts = getDuration() % 30;

        Log.e("no of parts",noOfParts+"<-");
        Log.e("balance parts",balanceParts+"<-");
        Log.e("total duration",totalDuration+"<-");

        // New lists replace the static ones on each tap, so earlier results are dropped.
        exportedFileArrayList = new ArrayList<>();


        // Reset to 0 before the new batch is built.
        FfHelper.count = 0;

        final Random rand = new Random(1000);

        complexCommandList = new ArrayList<>();

        // The handler is bound to the main thread, so the commands are built there after the click
        // callback returns.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {

                for (int i = 0 ; i < noOfParts ; i++) {

                    int timeInSeconds = getStartSeconds();

                    int timeDuration = 30;

                    timeInSeconds = timeInSeconds * 1000;
                    timeDuration = timeDuration * 1000;

                    // Example: start 10 s, i = 1 gives startMs 40000 and endMs 70000, which
                    // becomes -ss 40 -t 30.
                    int startMs = (i * timeDuration) + timeInSeconds;
                    int endMs = timeInSeconds + (((i + 1) * timeDuration));

                    Log.e("part"+i+"Time", "start ms:" + getFormatedTime(startMs) + "  end ms" + getFormatedTime(endMs));

                    // Name is temp folder + current millis + part index + input file name, so the
                    // input's extension is kept.
                    String outputFile = rootPath + System.currentTimeMillis() + i + path.substring(path.lastIndexOf("/") + 1);

                    exportedFileArrayList.add(Uri.parse(outputFile));

                    // -ss before -i seeks the input, -y overwrites an existing file, and the copy
                    // codecs write the streams without re-encoding.
                    String[] command = {"-ss", "" + (startMs) / 1000, "-y", "-i", path, "-t", "" + ((endMs - startMs)) / 1000,
                            "-c", "copy", "-vcodec", "copy", "-acodec", "copy", outputFile};

                    complexCommandList.add(command);
                }

                // A remainder of 0 or 1 s gets no file, matching the part count shown in the
                // label.
                if (balanceParts > 1) {

                    // Example: start 10 s, end 85 s, 2 full parts: start is 10000 + 60000 = 70000
                    // ms and timeDuration, which holds the end time, is 85000 ms, giving -ss 70 -t
                    // 15.
                    int timeInSeconds = 1000 * getStartSeconds() + (1000 * (30 * noOfParts));
                    int timeDuration = (getEndSeconds() * 1000);
                    Log.e("Time","start ms:"+timeInSeconds +"  end ms"+timeDuration);

                    String outputFile = rootPath + System.currentTimeMillis() + rand.nextInt() + path.substring(path.lastIndexOf("/") + 1);

                    exportedFileArrayList.add(Uri.parse(outputFile));

                    String command[] = {
                            "-ss", (timeInSeconds / 1000) + "" , "-y", "-i", path,
                            "-t", ((timeDuration - timeInSeconds) / 1000) + "" , "-c", "copy", "-vcodec", "copy",
                            "-acodec", "copy", outputFile};

                    complexCommandList.add(command);
                }
                // Runs only after both lists are filled for this tap.
                ffHelper.execCommandList();
            }
        });

    }

    public void onVideoSelect() {

        path = videoPath;
        // Preparation is asynchronous; everything that needs the duration waits in onPrepared.
        videoView.setVideoPath(path);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {


                totalDuration = mp.getDuration() / 1000 ;
                duration = mp.getDuration() / 1000;

                int hours = duration / 3600;
                int minutes = (duration / 60) - (hours * 60);
                int seconds = duration - (hours * 3600) - (minutes * 60);
                String time = String.format("%d:%02d:%02d", hours, minutes, seconds);

                tvVideoLength.setText("Duration:  " + time);
                tvEndTime.setText(time);

                // Starting and then pausing at once leaves the player stopped at the beginning
                // until the button is pressed.
                videoView.start();
                videoView.pause();
                // The bar works in milliseconds from 0 to the full length, and the part count
                // below reads the selection right after this call.
                rangeSeekBar.setRangeValues(0, videoView.getDuration());

                noOfPartsWhileTrim = getDuration() / (30);
                if (getDuration() % (30) < 2) {
                    noOfPartsWhileTrim = noOfPartsWhileTrim - 1;
                }

                tvNoOfParts.setText("No of Parts: " + (1 + noOfPartsWhileTrim));

                playPause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (videoView.isPlaying()) {
                            videoView.pause();
                            playPause.setImageResource(R.drawable.ic_play);

                        } else {

                            // When playback stopped at or past the range end, it restarts from the
                            // range start.
                            if (videoView.getCurrentPosition() >= Integer.parseInt(String.valueOf(rangeSeekBar.getSelectedMaxValue()))) {
                                videoView.seekTo(Integer.parseInt(String.valueOf(rangeSeekBar.getSelectedMinValue())));
                            }

                            videoView.start();
                            playPause.setImageResource(R.drawable.ic_pause);
                        }
                    }
                });

            }
        });
    }

    @Override
    protected void onDestroy() {
        // The poller leaves its loop at its next check.
        runThread=false;
        if (context == this)
            context = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // A poller in the middle of its one-second sleep ends only after the sleep.
        runThread=false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The flag must be true before the new thread starts, or that thread would leave its loop
        // at once.
        runThread=true;
        this.thread=new Thread(runnable);
        thread.start();
        super.onResume();

    }
}
