/*
 * Supplies libGDX texture data from a Pixmap factory. prepare creates the pixmap once and records
 * its size and format, and consumePixmap hands that pixmap to the texture. Because the data is
 * managed, libGDX can rebuild the texture after the GL context is lost by calling prepare again,
 * which runs the factory a second time.
 */
package com.valvavo.game;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.TextureData;

import java.util.function.Supplier;

final class ManagedPixmapData implements TextureData
{
  private final Supplier<Pixmap> factory;
  private final boolean mipMaps;
  private Pixmap pixmap;
  private int width;
  private int height;
  private Pixmap.Format format = Pixmap.Format.RGBA8888;

  ManagedPixmapData( final Supplier<Pixmap> factory, final boolean mipMaps )
  {
    this.factory = factory;
    this.mipMaps = mipMaps;
    // Preparing at construction makes width, height and format available before the first upload.
    prepare();
  }

  @Override public TextureDataType getType()
  {
    return TextureDataType.Pixmap;
  }

  @Override public boolean isPrepared()
  {
    return pixmap != null;
  }

  @Override public void prepare()
  {
    if( pixmap != null )
      return;
    pixmap = factory.get();
    width = pixmap.getWidth();
    height = pixmap.getHeight();
    format = pixmap.getFormat();
  }

  @Override public Pixmap consumePixmap()
  {
    if( pixmap == null )
      prepare();
    final var out = pixmap;
    // Clearing the field gives ownership to the caller; the next prepare builds a fresh pixmap.
    pixmap = null;
    return out;
  }

  @Override public boolean disposePixmap()
  {
    // True tells libGDX to dispose the pixmap after upload, which is why consumePixmap does not
    // keep it.
    return true;
  }

  @Override public void consumeCustomData( final int target )
  {
    // Only Pixmap data is reported by getType, so libGDX should not request custom data.
    throw new UnsupportedOperationException();
  }

  @Override public int getWidth()
  {
    return width;
  }

  @Override public int getHeight()
  {
    return height;
  }

  @Override public Pixmap.Format getFormat()
  {
    return format;
  }

  @Override public boolean useMipMaps()
  {
    return mipMaps;
  }

  @Override public boolean isManaged()
  {
    return true;
  }
}
