package com.zf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import com.zf.billing.talrator.ZTalratorHelper;
import com.zf.util.Logger;
import com.zf.util.ThreadPools;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;

public class ZSoundPlayer
{
  private static final String TAG = "ZSoundPlayer";
  private static final int STREAMS = 18;
  
  /**
   * the music player
   */
  private MusicPlayer musicPlayer = null;
  /**
   * we keep the information of each sound we loaded
   * so we know how to play it later
   */
  private Map<Integer, SoundEntry> sounds = new TreeMap<>();
  private AssetManager assets;
  private StreamManager streamManager = new StreamManager();
  /**
   * true if sound was suspended manually
   */
  volatile boolean manualSuspended = false;
  /**
   * was suspended because a phone call came in
   */
  volatile boolean suspendedByCall = false;
  
  private void internalResume()
  {
    streamManager.resume();
    // start the music player again if there is one
    try{
      if (null != musicPlayer)
      {
        musicPlayer.start();
      }
    } catch (Exception e) {};
    Logger.debug(TAG, "successful resumed");
  }
  
  private void internalSuspend()
  {
    streamManager.pause();
    // we also have to pause the music player. we can resume it by calling "start"
    try{
      if (null != musicPlayer)
      {
        musicPlayer.pause();
      }
    } catch (Exception e) {};
    Logger.debug(TAG, "successful suspended");
  }
  
  /**
   * called when a phone call has ended.
   * this function does not resume anything if we are suspended manually
   */
  public synchronized void callFinished()
  {
    Logger.debug(TAG, "callFinished");
    if (!manualSuspended && suspendedByCall)
    {
      internalResume();
    }
    suspendedByCall = false;
  }
  
  /**
   * called when a phone call has started.
   * this function does not suspend anything if we are already suspended.
   */
  public synchronized void callStarted()
  {
    Logger.debug(TAG, "callStarted");
    if (!manualSuspended && !suspendedByCall)
    {
      internalSuspend();
    }
    suspendedByCall = true;
  }
  
  public float getMusicVolume()
  {
    return MusicPlayer.getVolume();
  }
  
  public ZSoundPlayer(AssetManager assets)
  {
    this.assets = assets;
  }
  
  public void load(int soundID, int type, String file)
  {
    if (sounds.containsKey(soundID))
    {
      return;
    }
    AssetFileDescriptor assetFileDescriptor = null;
    switch (type)
    {
      case 1:
        // music is not loaded here, we just store the type + file so we know how to play it later
        sounds.put(soundID, new SoundEntry(0, type, file));
        break;
        
      case 2:
      case 0:
        try
        {
          assetFileDescriptor = assets.openFd(file);
          sounds.put(soundID, new SoundEntry(streamManager.loadSound(assetFileDescriptor), type, file));
          assetFileDescriptor.close();
        }
        catch (Exception e)
        {
          if (assetFileDescriptor != null)
          {
            try {
              assetFileDescriptor.close();
            } catch (IOException e1) {
              e1.printStackTrace();
            }
          }
          e.printStackTrace();
        }
        break;
    }
  }
  
  public int loadState(int stateID)
  {
    return ZTalratorHelper.loadState(stateID);
  }
  
  public synchronized void play(int soundID, int numberOfPlays, float volume)
  {
    SoundEntry se = sounds.get(soundID);
    if (se == null)
    {
      return;
    }
    switch (se.type)
    {
      case 0:
      case 2:
        streamManager.play(se.handle, volume, numberOfPlays);
        break;
        
      case 1:
        try
        {
          // if music is already playing, we keep it playing
          if (musicPlayer != null)
          {
            return;
          }
          musicPlayer = new MusicPlayer(se.path, assets.openFd(se.path));
          musicPlayer.setLoopCount(numberOfPlays < 1 ? Integer.MAX_VALUE : numberOfPlays);
          
          // if we are in any "suspended" state, we keep the player. when we resume, "start" will start it
          if (!manualSuspended && !suspendedByCall)
          {
            musicPlayer.start();
          }
        } catch (Exception e)
        {
        }
        break;
    }
  }
  /**
   * resumes sound after a manual suspend.
   * this function does not resume anything while suspended because of a phone call
   */
  public synchronized void resume()
  {
    if (manualSuspended && !suspendedByCall)
    {
      internalResume();
    }
    else
    {
      Logger.debug(TAG, "already resumed");
    }
    manualSuspended = false;
  }
  
  public void setMusicVolume(float volume)
  {
    if (musicPlayer != null)
    {
      musicPlayer.setVolume(volume);
    }
  }
  
  public void setVolume(int soundID, float volume)
  {
    SoundEntry se = sounds.get(soundID);
    if (se == null)
    {
      return;
    }
    switch (se.type)
    {
      case 0:
      case 2:
        streamManager.setVolume(sounds.get(soundID).handle, volume);
        break;
        
      case 1:
        setMusicVolume(volume);
        break;
    }
  }
  
  public void stop(int soundID, int numberOfInstances)
  {
    SoundEntry se = sounds.get(soundID);
    if (se == null)
    {
      return;
    }
    switch (se.type)
    {
      case 0:
      case 2:
        streamManager.stop(sounds.get(soundID).handle, numberOfInstances);
        break;
        
      case 1:
        stopMusic();
        break;
    }
  }
  
  public void stopAllEffects()
  {
    streamManager.stopAll();
  }
  
  public void stopAllSounds()
  {
    stopMusic();
    stopAllEffects();
  }
  
  public synchronized void stopMusic()
  {
    if (musicPlayer != null)
    {
      musicPlayer.stop();
      musicPlayer.release();
      musicPlayer = null;
    }
  }
  
  /**
   * suspends sound manually.
   * this function does not suspend anything if we are already suspended
   */
  public synchronized void suspend()
  {
    if (!manualSuspended && !suspendedByCall)
    {
      internalSuspend();
    }
    else
    {
      Logger.debug(TAG, "already suspended");
    }
    manualSuspended = true;
  }
  
  /**
   * a wrapper for SoundPool.
   * 
   * play requests are put into a queue and played on an executor.
   * the streams that are playing are kept in a fixed number of slots.
   */
  private static class StreamManager
  {
    /**
     * keeps the "playing info" of a stream that has been played.
     * Integer.MIN_VALUE marks an unused slot.
     */
    public class StreamSlot
    {
      public int streamId;
      public int soundId;
      public boolean looping;
      
      public StreamSlot()
      {
        reset();
      }
      
      public void reset()
      {
        streamId = Integer.MIN_VALUE;
        soundId = Integer.MIN_VALUE;
        looping = false;
      }
    }
    
    private class QueuedPlay
    {
      public QueuedPlay(int soundId, boolean loop, float volume)
      {
        this.soundId = soundId;
        this.loop = loop;
        this.volume = volume;
      }
      
      public int soundId;
      public boolean loop;
      public float volume;
    }
    
    private final StreamSlot[] slots = new StreamSlot[STREAMS];
    private final ArrayDeque<QueuedPlay> queue = new ArrayDeque<>(STREAMS);
    /**
     * current playing state of our queue
     */
    private volatile boolean paused;
    
    /**
     * increased by \a stopAll, so that plays that were started before
     * but finished afterwards get stopped again.
     */
    private volatile int generation;
    private final Object lock = new Object();
    private final SoundPool soundPool;
    private ThreadPoolExecutor executor;
    
    public StreamManager()
    {
      soundPool = new SoundPool(STREAMS, AudioManager.STREAM_MUSIC, 0);
      executor = ThreadPools.newThreadPool(STREAMS, 1);
      paused = false;
      generation = 0;
      // init the slots
      for (int i = 0; i < STREAMS; i++)
      {
        slots[i] = new StreamSlot();
      }
      
    } 
    
    private List<StreamSlot> findSlots(int soundId)
    {
      List<StreamSlot> list = new ArrayList<>();
      for (StreamSlot s : slots)
      {
        if (s.streamId != Integer.MIN_VALUE && s.soundId == soundId)
        {
          list.add(s);
        }
      }
      return list;
    }
    
    /**
     * dequeues all items in the queue once, enqueues the looping ones again
     * and dispatches them
     */
    private void dispatchQueued()
    {
      int count = 0;
      int countNonLooping = queue.size();
      while (countNonLooping > 0)
      {
        countNonLooping--;
        QueuedPlay qp = queue.poll();
        // enqueue all items again that loop, drop the one shot plays
        if (!qp.loop)
        {
          continue;
        }
        queue.offer(qp);
        count++;
      }
      // queue size is now at the amount of looping plays, dispatch those

      for (int i = 0; i < count; i++)
      {
        dispatchNext();
      }
    }
    
    /**
     * plays the head of the queue on the executor
     */
    private void dispatchNext()
    {
      
      Runnable r = new Runnable(){
        @Override
        public void run()
        {
          QueuedPlay qp;
          int localGeneration;
          synchronized(lock)
          {
            if (paused)
            {
              return;
            }
            qp = queue.poll();
            localGeneration = generation;
          }
          if (qp == null)
          {
            return;
          }
          // playing is done outside the lock, so we validate afterwards
          // that no stopAll happened in between (generation check)
          int streamId = soundPool.play(qp.soundId, qp.volume, qp.volume, 0, qp.loop ? -1 : 0, 1);
          // if the streamId is 0, the play failed, we just ignore it
          if (streamId == 0)
          {
            return;
          }
          synchronized(lock)
          {
            if (localGeneration != generation)
            {
              // this play was started before a stopAll, stop it immediately
              soundPool.stop(streamId);
              return;
            }
            StreamSlot slot = pickSlot();
            // if the slot is in use, stop the stream that is in it
            if (slot.streamId != Integer.MIN_VALUE)
            {
              soundPool.stop(slot.streamId);
            }
            slot.streamId = streamId;
            slot.soundId = qp.soundId;
            slot.looping = qp.loop;
          }
        }
      };
      executor.execute(r);
    }
    
    /**
     * gets an unused slot, else the non looping slot with the smallest stream id,
     * else the slot with the smallest stream id.
     * @return always a valid slot
     */
    private StreamSlot pickSlot()
    {
      StreamSlot searchSlot = slots[0];
      StreamSlot tryPickedUndefined = null;
      for (StreamSlot slot : slots)
      {
        if (slot.streamId == Integer.MIN_VALUE)
        {
          // this is the first one that is unused
          return slot;
        }
        if (!slot.looping && (tryPickedUndefined == null || tryPickedUndefined.streamId > slot.streamId))
        {
          tryPickedUndefined = slot;
        }
        if (searchSlot.streamId > slot.streamId)
        {
          searchSlot = slot;
        }
      }
      return (tryPickedUndefined != null) ? tryPickedUndefined : searchSlot;
    }
    
    /**
     * loads the sound into the SoundPool and returns its sound id
     */
    public int loadSound(AssetFileDescriptor assetFileDescriptor)
    {
      return soundPool.load(assetFileDescriptor, 0);
    }
    
    public void pause()
    {
      synchronized(lock)
      {
        if (paused)
        {
          return;
        }
        paused = true;
        soundPool.autoPause();
      }
    }
    
    public void setVolume(int soundID, float volume)
    {
      synchronized(lock)
      {
        List<StreamSlot> soundSlots = findSlots(soundID);
        for (StreamSlot slot : soundSlots)
        {
          soundPool.setVolume(slot.streamId, volume, volume);
        }
        // now update our queue as well, so queued plays get the new volume
        for (QueuedPlay qp : queue)
        {
          if (qp.soundId == soundID)
          {
            qp.volume = volume;
          }
        }
      }
    }
    
    /*
     * queues a play of the sound with the given volume
     * 
     * @param numberOfPlays -1 makes the sound loop; any other count plays it once
     */
    public void play(int soundId, float volume, int numberOfPlays)
    {
      synchronized(lock)
      {
        // if the queue is full, drop its head
        if (queue.size() == STREAMS)
        {
          queue.poll();
        }
        queue.add(new QueuedPlay(soundId, numberOfPlays == -1, volume));
      }
      // dispatch the next item on the queue
      dispatchNext();
    }
    
    public void stop(int soundID, int numberOfInstances)
    {
      synchronized(lock)
      {
        // stop up to "n" instances of the sound, starting with the oldest ones
        List<StreamSlot> soundSlots = findSlots(soundID);
        Collections.sort(soundSlots, new Comparator<StreamSlot>(){
          @Override
          public int compare(StreamSlot lhs, StreamSlot rhs)
          {
            return Integer.signum(lhs.streamId - rhs.streamId);
          }
        });
        for (StreamSlot slot : soundSlots)
        {
          if (numberOfInstances == 0)
          {
            break;
          }
          numberOfInstances--;
          soundPool.stop(slot.streamId);
          slot.reset();
        }
        // also remove the remaining instances from our queue
        Iterator<QueuedPlay> it = queue.iterator();
        while (it.hasNext() && numberOfInstances != 0)
        {
          QueuedPlay qp = it.next();
          if (qp.soundId == soundID)
          {
            it.remove();
            numberOfInstances--;
          }
        }
        
      }
      
    }
    
    public void resume()
    {
      synchronized(lock)
      {
        if (!paused)
        {
          return;
        }
        paused = false;
        soundPool.autoResume();
        dispatchQueued();
        
      }
    }
    
    public void stopAll()
    {
      synchronized(lock)
      {
        for (StreamSlot s : slots)
        {
          if (s.streamId != Integer.MIN_VALUE)
          {
            soundPool.stop(s.streamId);
            s.reset();
          }
        }
        queue.clear();
        // increase the generation, so plays that are still running on the executor get stopped
        generation++;
        
      }
    }
  }
  
  private class SoundEntry
  {
    public int handle;
    public int type;
    public String path;
    
    public SoundEntry(int handle, int type, String path)
    {
      this.handle = handle;
      this.type = type;
      this.path = path;
    }
  }
}
