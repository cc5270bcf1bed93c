/*
 * Lists the services a platform launcher supplies: key-value storage, text prompts, font and
 * device info. The default methods give no-op behaviour, so a launcher implements only what its
 * platform needs, including the optional browser-front-end hooks.
 */
package com.valvavo.game;

import com.badlogic.gdx.Gdx;

import java.util.function.Consumer;

/**
 * Runtime services supplied by the platform launcher.
 */
public interface Host
{
  String read( String key );

  void save( String key, String data );

  void prompt( String title, String[] prompts, Consumer<String[]> callback );

  String font();

  String device();

  /** 标签含密码、密钥或换机码时视为敏感输入。 */
  static boolean sensitive( final String label )
  {
    // Matches labels naming a password, key or device-transfer code.
    return label.contains( "密码" ) || label.contains( "密钥" ) || label.contains( "换机码" );
  }

  default boolean prompting()
  {
    return false;
  }

  default void toggleFullscreen()
  {
  }

  default boolean fullscreen()
  {
    return false;
  }

  default void applyDisplay( final int fpsCap, final boolean vsync )
  {
  }

  default String gameOrigin()
  {
    // Default origin is read from the bundled server.txt and trimmed; a missing file throws from
    // libGDX.
    return Gdx.files.internal( "server.txt" ).readString( "UTF-8" ).trim();
  }

  default boolean silent()
  {
    // By default silent follows smoke, so smoke runs are also silent.
    return smoke();
  }

  default boolean smoke()
  {
    return false;
  }

  default String[] inspectArgs()
  {
    // Null means no inspect arguments were given.
    return null;
  }

  default void recordError( final String context, final Throwable error )
  {
  }

  // ---- 浏览器宿主（HTML 前端）可选扩展；默认均为空实现。 ----

  /** 是否由浏览器 HTML 前端驱动界面。 */
  default boolean hybridWebUi()
  {
    return false;
  }

  /** GameClient 生成后交给浏览器宿主登记。 */
  default void onHybridAttach( final GameClient client )
  {
  }

  /** 渲染视口尺寸变化。 */
  default void onHybridResize( final int width, final int height )
  {
  }

  /** 本机对局结束时回传结果 JSON。 */
  default void onHybridBattleEnded( final String resultJson )
  {
  }

  /** 释放宿主桥回调。 */
  default void onHybridDispose()
  {
  }
}
