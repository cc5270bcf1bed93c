/*
 * Plays menu and battle audio, driven only by frames the client already has. Volumes and the
 * on/off flag live in libGDX Preferences and are saved on every change. update compares each
 * frame's hero fields with the values kept from the previous frame and plays a cue for each
 * change, such as more kills, a higher level, less gold, lost hp or a cooldown that restarted.
 * Background music switches through soundtrack, which replaces the Music object only when the
 * track name changes.
 */
package com.valvavo.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.JsonValue;

import java.util.HashMap;

/**
 * Client-local presentation audio. No call in this class can affect the deterministic simulation.
 */
final class GameAudio implements Disposable
{
  private static final String ROOT = "models/audio/";

  /**
   * Sounds that fail to load are left out of the map; play() then skips them silently.
   */
  private final Preferences prefs = Gdx.app.getPreferences( "valvavo-audio" );
  private final HashMap<String, Sound> sounds = new HashMap<>();
  private Music music;
  private String track = "";
  private boolean enabled;
  private boolean ended;
  private float masterVol;
  private float bgmVol;
  private float sfxVol;
  /**
   * Id of the hero seen last frame; -1 means none, so the next frame only records values and plays
   * no change cues.
   */
  private int character = -1;
  private int kills;
  private int gold;
  private int level;
  private int animation;
  private float hp;
  private float recall;
  private float lastHit;
  /**
   * Last seen skill cooldowns, up to six slots; slot 3 is treated as the ultimate.
   */
  private final float[] cooldowns = new float[6];

  GameAudio()
  {
    enabled = prefs.getBoolean( "enabled", true );
    // 三路总线：各自调节并持久化。
    masterVol = prefs.getFloat( "master", 1f );
    bgmVol = prefs.getFloat( "bgm", 0.75f );
    sfxVol = prefs.getFloat( "sfx", 0.85f );
    final var names = new String[]{
      "ui_click", "attack_melee", "attack_ranged", "skill_cast",
      "skill_ult", "skill_hit", "recall_start", "buy_item",
      "level_up", "kill", "victory", "defeat"
    };
    for( final var name : names )
    {
      try
      {
        sounds.put( name, Gdx.audio.newSound( Gdx.files.internal( ROOT + name + ".ogg" ) ) );
      }
      catch( final RuntimeException ignored )
      {
        Gdx.app.log( "GameAudio", "音效不可用 " + name );
      }
    }
  }

  boolean enabled()
  {
    return enabled;
  }

  float masterVolume()
  {
    return masterVol;
  }

  float bgmVolume()
  {
    return bgmVol;
  }

  float sfxVolume()
  {
    return sfxVol;
  }

  void setMasterVolume( final float v )
  {
    masterVol = Math.max( 0f, Math.min( 1f, v ) );
    prefs.putFloat( "master", masterVol ).flush();
    applyMusicVolume();
  }

  void setBgmVolume( final float v )
  {
    bgmVol = Math.max( 0f, Math.min( 1f, v ) );
    prefs.putFloat( "bgm", bgmVol ).flush();
    applyMusicVolume();
  }

  void setSfxVolume( final float v )
  {
    sfxVol = Math.max( 0f, Math.min( 1f, v ) );
    prefs.putFloat( "sfx", sfxVol ).flush();
  }

  private void applyMusicVolume()
  {
    if( music != null )
      music.setVolume( 0.28f * masterVol * bgmVol );
  }

  void toggle()
  {
    enabled = !enabled;
    prefs.putBoolean( "enabled", enabled ).flush();
    if( !enabled )
    {
      for( final var s : sounds.values() )
        s.stop();
      soundtrack( "" );
    }
  }

  private void soundtrack( final String next )
  {
    // Same name means nothing to do, so calling this every frame does not restart the music.
    if( next.equals( track ) )
      return;
    if( music != null )
    {
      // Failures while freeing the old track are ignored so the new track can still load.
      try
      {
        music.dispose();
      }
      catch( final RuntimeException ignored )
      {
      }
      music = null;
    }
    track = next;
    if( next.isEmpty() )
      return;
    try
    {
      music = Gdx.audio.newMusic( Gdx.files.internal( ROOT + next + ".ogg" ) );
      music.setLooping( true );
      applyMusicVolume();
      music.play();
    }
    catch( final RuntimeException ignored )
    {
      Gdx.app.log( "GameAudio", "背景音乐不可用 " + next );
    }
  }

  private void play( final String key, final float volume )
  {
    final var sound = sounds.get( key );
    // Example: click gives 0.38 * 1 * 0.85 = 0.323; gains at or below 0.005 are skipped, and gains
    // above 1 are clamped.
    final var gain = volume * masterVol * sfxVol;
    if( enabled && sound != null && gain > 0.005f )
      sound.play( Math.min( 1f, gain ) );
  }

  void click()
  {
    play( "ui_click", 0.38f );
  }

  /** 切后台时让音频整体失焦，恢复时按设置续播。 */
  void pause()
  {
    if( music != null && music.isPlaying() )
      music.pause();
    for( final var s : sounds.values() )
      s.pause();
  }

  void resume()
  {
    // Nothing resumes while audio is turned off, so toggling off during a pause stays off.
    if( enabled && music != null && !music.isPlaying() )
      music.play();
    if( enabled )
      for( final var s : sounds.values() )
        s.resume();
  }

  void update( final JsonValue frame )
  {
    if( frame == null )
    {
      character = -1;
      ended = false;
      // A null frame means the lobby: hero tracking is reset so the next battle starts without
      // change cues.
      soundtrack( enabled ? "lobby" : "" );
      return;
    }
    if( frame.getBoolean( "ended", false ) )
    {
      soundtrack( "" );
      final var winner = frame.getString( "winner", "" );
      // The result cue plays once, on the first ended frame, and not for a match flagged invalid.
      if( !ended && !winner.isEmpty() && !frame.getBoolean( "invalid", false ) )
        play( winner.equals( frame.getString( "team" ) ) ? "victory" : "defeat", 0.72f );
      ended = true;
      return;
    }
    soundtrack( enabled ? "battle_normal" : "" );

    final var hero = frame.get( "hero" );
    if( hero == null || hero.isNull() )
      return;
    final var id = frame.getInt( "id", 0 );
    var currentAnimation = 0;
    final var units = frame.get( "units" );
    if( units != null )
      for( final var unit : units )
        if( unit.size > 9 && unit.getInt( 0 ) == id )
        {
          currentAnimation = unit.getInt( 9 );
          break;
        }

    final var sameHero = character == id;
    final var time = frame.getFloat( "time", 0f );
    if( sameHero )
    {
      // Defaults equal the stored values, so a missing field never counts as a change.
      if( hero.getInt( "k", kills ) > kills )
        play( "kill", 0.58f );
      if( hero.getInt( "level", level ) > level )
        play( "level_up", 0.46f );
      // Gold is assumed spent on an item whenever it drops.
      if( hero.getInt( "gold", gold ) < gold )
        play( "buy_item", 0.50f );
      if( hero.getFloat( "recall", 0f ) > 0f && recall <= 0f )
        play( "recall_start", 0.46f );
      // Hit sounds are throttled to one per 0.25 s of frame time.
      if( hero.getFloat( "hp", hp ) < hp && time - lastHit > 0.25f )
      {
        lastHit = time;
        play( "skill_hit", 0.33f );
      }
      if( animation != currentAnimation &&
          ( currentAnimation == 2 || currentAnimation == 3 ) )
        play( hero.getBoolean( "ranged", false ) ? "attack_ranged" : "attack_melee", 0.43f );
    }
    else
      lastHit = -1f;

    final var cds = hero.get( "cd" );
    if( cds != null && !cds.isNull() )
    {
      for( var i = 0; i < Math.min( cooldowns.length, cds.size ); i++ )
      {
        final var next = cds.getFloat( i );
        // A cooldown rising by more than 0.25 s over the last value means the skill was just cast.
        if( sameHero && next > cooldowns[i] + 0.25f )
          play( i == 3 ? "skill_ult" : "skill_cast", 0.54f );
        cooldowns[i] = next;
      }
    }
    // Values are stored even when the hero changed, so the next frame compares against this hero.
    animation = currentAnimation;
    character = id;
    kills = hero.getInt( "k", 0 );
    level = hero.getInt( "level", 1 );
    gold = hero.getInt( "gold", 0 );
    recall = hero.getFloat( "recall", 0f );
    hp = hero.getFloat( "hp", 0f );
  }

  @Override
  public void dispose()
  {
    soundtrack( "" );
    for( final var s : sounds.values() )
      s.dispose();
    sounds.clear();
  }
}
