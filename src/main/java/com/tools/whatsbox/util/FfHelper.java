/*
 * Runs a queue of FFmpeg commands from VideoSplitterActivity.complexCommandList one at a time,
 * passing itself as the response handler so that each success or failure raises the static count
 * and starts the next command. A progress dialog opens on start or progress callbacks and closes
 * once count equals the size of VideoSplitterActivity.exportedFileArrayList; when that point is
 * reached on a success, the exported files are also offered to other apps through a send-multiple
 * intent. The ffmpeg field is only assigned in loadFFMpegBinary, so that method has to run before
 * either execute path. execFFmpegBinary runs one command with its own handler and does not touch
 * the queue.
 */
package com.tools.whatsbox.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.tools.whatsbox.VideoSplitterActivity;

public class FfHelper extends ExecuteBinaryResponseHandler
{
    FFmpeg ffmpeg;

    /**
     * Index of the next command to run in complexCommandList; static, so it is shared by every
     * instance and keeps its value from one instance to the next.
     */
    public static int count=0;
    Context context;

    /**
     * Static, so each new FfHelper replaces the dialog that all callbacks show and dismiss.
     */
    public   static   ProgressDialog progressDialog;
    String TAG="MyFFMpeg";



        public FfHelper(Context context) {
            this.context=context;
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setCanceledOnTouchOutside(false);


        }

        /**
         * Starts the command at index count with this object as handler, which is what chains the
         * rest of the queue through onSuccess and onFailure; does nothing when count is already at
         * or past the end.
         */
        public void  execCommandList(){
            if(count<VideoSplitterActivity.complexCommandList.size()) {
                String []command =  VideoSplitterActivity.complexCommandList.get(count);

                try {
                    ffmpeg.execute(command,this);
                } catch (FFmpegCommandAlreadyRunningException e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * Runs a single command whose callbacks only log and drive the dialog, so count and the
         * share step are unaffected.
         */
        public void execFFmpegBinary(final String[] cmd) {


            try {
                ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                    @Override
                    public void onFailure(String s) {
                        Log.d(TAG, "FAILED with output : " + s);


                    }

                    @Override
                    public void onSuccess(String s) {
                        Log.d(TAG, "SUCCESS with output : " + s+"size"+ VideoSplitterActivity.exportedFileArrayList.size());

                    }

                    @Override
                    public void onProgress(String s) {
                        Log.d(TAG, "progress : " + s);
                        if(!progressDialog.isShowing())
                        progressDialog.show();
                    }

                    @Override
                    public void onStart() {
                        Log.d(TAG, "Started command : ffmpeg " + cmd);
                        progressDialog.setMessage("compressing...");
                        progressDialog.show();

                    }

                    @Override
                    public void onFinish() {
                        Log.d(TAG, "Finished command : ffmpeg " + cmd);
                        progressDialog.dismiss();

                    }
                });
            } catch (FFmpegCommandAlreadyRunningException e) {
                // ignored
            }
        }


        /**
         * Gets the library instance only on the first call but asks it to load the binary every
         * time; load failure or an unsupported device is only logged, leaving later execute calls
         * to run on whatever state results.
         */
        public void loadFFMpegBinary() {
            try {
                if (ffmpeg == null) {
                    Log.d(TAG, "ffmpeg : null");
                    ffmpeg = FFmpeg.getInstance(context);
                }
                ffmpeg.loadBinary(new LoadBinaryResponseHandler() {


                    @Override
                    public void onFailure() {
                        Log.e("robin","unsupportedexption dialog");
                    }

                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "ffmpeg : correct Loaded");
                    }
                });
            } catch (FFmpegNotSupportedException e) {
                Log.e("robin","unsupportedexption dialog");
                // Handle if FFmpeg is not supported by device
            } catch (Exception e) {
                Log.d(TAG, "EXception not supported : " + e);
            }
        }



    /**
     * A failure still raises count, so the queue moves on. Example with three commands and three
     * exported files: the second fails, count becomes 2, the dialog stays, a toast is shown and
     * the third command starts.
     */
    @Override
    public void onFailure(String s) {
        Log.d(TAG, "FAILED with output : " + s);
        count++;
        if(count==VideoSplitterActivity.exportedFileArrayList.size()){
            progressDialog.dismiss();
        }
        Toast.makeText(context, "compressing video failed", Toast.LENGTH_SHORT).show();

        // continue with the next queued command
        if (count < VideoSplitterActivity.complexCommandList.size()) {
            String []command =  VideoSplitterActivity.complexCommandList.get(count);

            try {
                ffmpeg.execute(command,this);
            } catch (FFmpegCommandAlreadyRunningException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example with two commands and two exported files: the first success makes count 1 and starts
     * command 1; the second makes count 2, which matches the file list, so the dialog closes, the
     * share intent starts, and the size check below returns.
     */
    @Override
    public void onSuccess(String s) {
        Log.d(TAG, "SUCCESS with output : " + s+"size"+ VideoSplitterActivity.exportedFileArrayList.size());
        count++;
                if(count==VideoSplitterActivity.exportedFileArrayList.size()){
                    progressDialog.dismiss();
                    for (int i = 0; i< VideoSplitterActivity.exportedFileArrayList.size(); i++) {
                        Log.e("path"+i, VideoSplitterActivity.exportedFileArrayList.get(i).toString());
                    }
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.putExtra(Intent.EXTRA_SUBJECT, " ");
                    intent.setType("video/*");
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, VideoSplitterActivity.exportedFileArrayList);
                    context.startActivity(intent);
                }
                // Ends the chain when no queued command remains.
                if(count>=VideoSplitterActivity.complexCommandList.size())
                    return;
                String []command =  VideoSplitterActivity.complexCommandList.get(count);
                try {
                    ffmpeg.execute(command,this);
                } catch (FFmpegCommandAlreadyRunningException e) {
                    e.printStackTrace();
                }


    }

    /**
     * Reopens the dialog if an earlier step dismissed it while the queue is still running.
     */
    @Override
    public void onProgress(String s) {
        Log.d(TAG, "progress : " + s);
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }

    }

    @Override
    public void onStart() {
        Log.d(TAG, "Started command : ffmpeg " );
        progressDialog.setMessage("compressing...");
        progressDialog.show();
    }

    /**
     * Leaves the dialog open, because closing it is decided by count in onSuccess and onFailure.
     */
    @Override
    public void onFinish() {
        Log.d(TAG, "Finished command : ffmpeg ");
    }

    }
