/*
 * Persists this mode's adventure save string through the Host key-value store, and relays at most
 * one network request at a time between the simulation and the account. A save is written as
 * chunks under an alternating "a"/"b" generation, and the root key is switched only after every
 * chunk and the count are stored, so read() sees either the previous or the new complete copy.
 * afterFrame submits a request to the worker thread, which publishes a Reply into a volatile
 * field. The next beforeFrame hands that reply to the Simulation and clears pending so another
 * request may go out.
 */
package com.valvavo.game;

import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

final class AdventureHost
{
  private record Reply(
    int id,
    String data
  )
  {
  }

  private final Account account;
  private final Host host;
  private final ExecutorService worker;
  private final String key;
  final boolean online;
  final String mode;
  private int pending = -1;
  private volatile boolean closed;
  private String lastSave;
  private volatile Reply reply;

  AdventureHost(
    Account account,
    Host host,
    ExecutorService worker,
    boolean online,
    String mode )
  {
    this.account = account;
    this.host = host;
    this.worker = worker;
    this.online = online;
    this.mode = mode;
    // Online saves are keyed per origin and role, offline ones share "local"; the mode is appended
    // in both cases.
    key = "adventure.v1/" +
      ( online ? account.origin + "/" + account.roleId : "local" ) + "/" + mode;
  }

  String read()
  {
    try
    {
      final var generation = host.read( key );
      if( generation.isEmpty() )
        return "";

      final var count = Integer.parseInt( host.read( key + generation ) );
      // A count outside 1..4096 is treated as no save; a non-numeric count throws from parseInt
      // and also ends as "".
      if( count < 1 || count > 4096 )
        return "";

      final var value = new StringBuilder();
      for( var i = 0; i < count; i++ )
      {
        final var chunk = host.read( key + generation + "/" + i );
        if( chunk.isEmpty() )
          return "";

        value.append( chunk );
      }
      // Caching the text read lets an immediate save of the same data skip rewriting it.
      return lastSave = value.toString();
    }
    catch( final RuntimeException ignored )
    {
      return "";
    }
  }

  void save( final String data )
  {
    if( data.isEmpty() || data.equals( lastSave ) )
      return;

    // Writes go to whichever generation is not current, so an interrupted save leaves the old copy
    // readable.
    final var generation = "a".equals( host.read( key ) ) ? "b" : "a";
    var index = 0;
    for( var start = 0; start < data.length(); index++ )
    {
      var end = Math.min( data.length(), start + 1700 );
      // Stepping back one char keeps a surrogate pair in one chunk: if char 1699 is a high
      // surrogate, the chunk holds 1699 chars and the pair starts the next one.
      if( Character.isHighSurrogate( data.charAt( end - 1 ) ) )
        end--;
      host.save( key + generation + "/" + index, data.substring( start, end ) );
      start = end;
    }
    host.save( key + generation, Integer.toString( index ) );
    host.save( key, generation );
    lastSave = data;
  }

  void beforeFrame( final Simulation sim )
    throws Exception
  {
    final var ready = reply;
    if( ready == null )
      return;

    reply = null;
    pending = -1;
    sim.adventureResponse( ready.id, ready.data );
  }

  void afterFrame( final JsonValue view )
  {
    final var save = view.getString( "save", "" );
    if( !save.isEmpty() )
      save( save );

    final var request = view.get( "request" );
    // A new request is ignored while pending holds an id, so only one request is ever in flight.
    if( !online || request == null || request.isNull() || pending != -1 )
      return;

    final var id = request.getInt( "id" );
    final var path = request.getString( "path" );
    final var payload = request.get( "body" );
    final var body = payload == null || payload.isNull() ? null :
      payload.toJson( JsonWriter.OutputType.json );
    pending = id;
    worker.submit( () ->
    {
      String response;
      try
      {
        response = account.adventure( path, body );
      }
      catch( final IOException | RuntimeException e )
      {
        response = "";
      }
      // After close() the result is dropped instead of being published.
      if( !closed )
        reply = new Reply( id, response );
    } );
  }

  void close()
  {
    closed = true;
    reply = null;
  }
}
