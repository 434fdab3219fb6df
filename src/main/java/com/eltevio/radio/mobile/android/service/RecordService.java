package com.eltevio.radio.mobile.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.eltevio.radio.mobile.android.model.Recording;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.storage.SqlRecordRepository;
import com.eltevio.radio.mobile.android.util.RadioUtils;

import org.apache.commons.io.IOUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;

/**
 * Radio Record Service
 */
public class RecordService extends Service {

  private final IBinder binder = new RecordService.LocalBinder();
  private Recording recording;
  private Station radio;
  private RecordService.Listener listener;
  private RecordService.RecordThread recordThread;
  private volatile boolean stopped;
  private volatile boolean hasError;

  /**
   * Start Record Thread
   */
  public final void startRecording() {

    // setListener must be called before startRecording. Without a recording (its file could not
    // be created) nothing starts and the failure is reported.
    if (recording == null) {
      listener.onRecordingFailed(null);
      return;
    }
    listener.onRecordingStarted(recording);

    recordThread = new RecordService.RecordThread();
    recordThread.start();
  }

  /**
   * Set the recording listener
   * @param listener Listener
   */
  public final void setListener(RecordService.Listener listener) {

    this.listener = listener;
  }

  /**
   * Class used for the client Binder.
   */
  public class LocalBinder extends Binder
  {
    public RecordService getService()
    {
      // Return this instance so clients can call public methods
      return RecordService.this;
    }
  }

  /**
   * Radio Record Listener
   */
  public interface Listener {

    void onRecordingStarted(Recording recording);
    void onRecordingStopping(Recording recording);
    void onRecordingFinished(Recording recording);
    void onRecordingFailed(Recording recording);
  }

  /**
   * Radio Record Thread
   */
  private class RecordThread extends Thread {

    @Override
    public void run()
    {
      InputStream inputStream = null;
      OutputStream outputStream = null;

      try
      {
        // Starts network flow from radio url
        URL url = new URL(radio.getStreamUrl());
        inputStream = url.openConnection().getInputStream();

        // Prepares storage flow with file path
        outputStream = new FileOutputStream(recording.getFilePath());
        // Data is copied in 4096-byte chunks. Only the bytesRead bytes read in each pass are
        // written.
        byte[] buffer = new byte[4096];
        int bytesRead = 0;

        // Pipes both I/O flows to record the stream
        while (!stopped && !hasError && ((bytesRead = inputStream.read(buffer)) > -1))
        {
          outputStream.write(buffer, 0, bytesRead);
        }
      }
      catch (IOException e)
      {
        // hasError makes onDestroy report a failure and skip saving the recording.
        hasError = true;
        stopSelf();
        e.printStackTrace();
      }
      finally
      {
        IOUtils.closeQuietly(outputStream); // Closing streams
        IOUtils.closeQuietly(inputStream);
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {

    Log.i("== RecordService - ", "=== onBind() => " + this.toString());

    Bundle extras = intent.getExtras();
    // The bind intent must carry the Station under "radio".
    radio = (Station) extras.getSerializable("radio");

    try
    {
      // Creation of file
      Date date = new Date();
      // The file is created before the Recording. If creation fails, recording stays unset.
      String recordingFile = RadioUtils.createRecordingFilePath(this, radio, date);

      // Creation of the Recording
      recording = new Recording();
      recording.setStation(radio);
      recording.setTitle(radio.getName());
      recording.setStartTime(date);
      recording.setFilePath(recordingFile);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      hasError = true;
      // startRecording reports the failure; the service stops once its client unbinds.
      stopSelf();
    }

    return binder;
  }

  @Override
  public void onCreate()
  {
    Log.i("== RecordService - ", "=== onCreate() => " + this.toString());
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    Log.i("== RecordService - ", "=== onDestroy() => " + this.toString());

    super.onDestroy();
    // stopped is set before the branch so the thread's loop exits at its next check.
    this.stopped = true;
    // A client that unbinds before startRecording leaves nothing to stop, report or save.
    if (recordThread == null)
    {
      return;
    }

    if (hasError)
    {
      recordThread.interrupt();
      this.listener.onRecordingFailed(recording);
    }
    else
    {
      this.listener.onRecordingStopping(recording);
      try
      {
        // Waits for the thread to finish writing and close the file before the recording is saved,
        // at most 2 seconds, so a stalled stream cannot hold the main thread.
        recordThread.join(2000);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }

      // Only a recording without errors is stored.
      SqlRecordRepository.INSTANCE.saveRecording(this, recording);
      this.listener.onRecordingFinished(recording);
    }
  }

  @Override
  public void onRebind(Intent intent) {

    Log.i("== RecordService - ", "=== onRebind() => " + this.toString());
    super.onRebind(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    Log.i("== RecordService - ", "=== onStartCommand() => " + this.toString());

    // START_STICKY asks the system to recreate the service after it is killed.
    return START_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {

    Log.i("== RecordService - ", "=== onUnbind() => " + this.toString());
    return super.onUnbind(intent);
  }
}
