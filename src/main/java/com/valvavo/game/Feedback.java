/*
 * Builds and sends support tickets and pages through ticket lists or notices for the account and
 * role captured at construction. checkOwner runs before every network call and fails once the
 * account's id or role differs from those captured values. prepare validates the form and stores a
 * request body in pending; submit sends it, and pending is cleared only when submitted() is
 * called, so a failed send can be retried with the same body. show or notices fills rows with one
 * page, select wraps the chosen row into lines, and first marks the page of lines to display.
 */
package com.valvavo.game;

import com.badlogic.gdx.utils.JsonValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

final class Feedback
{
  /**
   * PAGE is the number of rows per list page and LINES the number of wrapped text lines per detail
   * page.
   */
  static final int PAGE = 5;
  static final int LINES = 8;
  /**
   * Each entry holds a category code, its display title and input hint; title() maps the code
   * through index 0 to index 1.
   */
  static final String[][] KINDS =
    {
      {
        "bug", "BUG 反馈",
          "操作步骤、实际及预期结果"
      },
      {
        "complaint", "投诉举报",
          "被投诉角色、时间与事件经过"
      },
      {
        "suggestion", "产品建议",
          "希望调整的功能和理由"
      },
      {
        "support", "问题咨询",
          "遇到的问题、场景和时间"
      },
      {
        "partnership", "商务合作",
          "团队、合作方向与计划"
      },
      {
        "other", "其他问题",
          "问题和希望获得的帮助"
      }
    };

  final String matchId;
  private final Account account;
  private final String owner;
  private final String role;
  private final String platform;
  private String[] pending;
  final ArrayList<JsonValue> rows = new ArrayList<>();
  final ArrayList<String> lines = new ArrayList<>();
  int offset = -1;
  int selected = -1;
  int first;
  boolean more;
  boolean news;

  Feedback( final Account account, final String device, final String matchId )
  {
    this.account = account;
    this.matchId = matchId;
    owner = account.id;
    role = account.roleId;
    // Any device other than "mobile" is reported as windows.
    platform = device.equals( "mobile" ) ? "android" : "windows";
  }

  private void checkOwner()
    throws IOException
  {
    if( !owner.isEmpty() && owner.equals( account.id ) &&
        !role.isEmpty() && role.equals( account.roleId ) )
      return;
    throw new IOException( "账号或角色已切换，请重新打开客服与反馈" );
  }

  boolean retryable()
  {
    return pending != null;
  }

  void prepare( final String category, final String content, final String match, final String contact )
    throws IOException
  {
    checkOwner();
    final var text = content.trim();
    final var game = match.trim();
    final var method = contact.trim();
    // Length is counted in code points, so a character outside the BMP counts once, not twice.
    final var size = text.codePointCount( 0, text.length() );
    if( size < 4 || size > 1000 )
      throw new IOException( "请填写 4 至 1000 字的问题描述" );
    if( !game.isEmpty() && !game.matches( "[A-Za-z0-9_-]{1,64}" ) )
      throw new IOException( "请检查对局编号" );
    if( method.length() > 64 )
      throw new IOException( "联系方式不能超过 64 字" );
    // Flat key/value pairs; null values mark optional fields left empty. The random requestId is
    // generated once here, so retries of the same prepared ticket reuse it.
    pending = new String[]{
      "category", category,
      "content", text,
      "contact", method.isEmpty() ? null : method,
      "matchId", game.isEmpty() ? null : game,
      "regionId", account.region, "platform", platform,
      "requestId", UUID.randomUUID().toString()
    };
  }

  String submit()
    throws IOException
  {
    checkOwner();
    // Throws NullPointerException from the account call path if prepare() has not stored a body,
    // depending on how feedback handles it.
    return account.feedback( "", pending ).getString( "ticketId" );
  }

  void submitted()
  {
    pending = null;
  }

  JsonValue fetch( final int start )
    throws IOException
  {
    checkOwner();
    return account.feedback( "?offset=" + start );
  }

  void show( final JsonValue page, final int start )
  {
    news = false;
    rows.clear();
    selected = -1;
    offset = start;
    final var items = page.get( "items" );
    for( final var row : items )
    {
      if( rows.size() == PAGE )
        break;
      rows.add( row );
    }
    // More pages exist if the server returned more than PAGE items or set its own "more" flag.
    more = items.size > PAGE || page.getBoolean( "more", false );
  }

  void notices( final JsonValue items, final int start )
  {
    news = true;
    rows.clear();
    selected = -1;
    // Notices are paged locally from one full list; a start past the end falls back to the first
    // page.
    offset = start >= items.size ? 0 : start;
    var index = 0;
    for( final var row : items )
    {
      if( index++ >= offset && rows.size() < PAGE )
        rows.add( row );
    }
    // Example: 12 notices at offset 5 show indices 5 to 9, and more is true because 10 < 12.
    more = offset + PAGE < items.size;
  }

  JsonValue update( final JsonValue row, final String action,
    final String text, final int rating )
    throws IOException
  {
    checkOwner();
    final var id = row.getString( "id" );
    // The id is checked before it is placed into the request path.
    if( !id.matches( "TK-[a-zA-Z0-9_-]{1,45}" ) )
      throw new IOException( "工单编号无效" );
    final var body = text.trim();
    final var size = body.codePointCount( 0, body.length() );
    final var rate = action.equals( "rate" );
    if( rate && ( rating < 1 || rating > 5 ) )
      throw new IOException( "请选择 1 至 5 星" );
    // Ratings need 1 to 5 stars and no text; other actions need 2 to 1000 code points of text.
    if( !rate && ( size < 2 || size > 1000 ) )
      throw new IOException( "请填写 2 至 1000 字的补充说明" );
    // The ticket's revision is sent with the change, and the updated ticket is returned from the
    // reply's "ticket" field.
    return account.feedback( "/" + id, "revision", row.getString( "revision" ),
      "action", action, "text", rate ? null : body,
      "rating", rate ? String.valueOf( rating ) : null ).get( "ticket" );
  }

  static String title( final JsonValue row )
  {
    var kind = row.getString( "category" );
    for( final var k : KINDS )
    {
      if( k[0].equals( kind ) )
      {
        kind = k[1];
        break;
      }
    }
    final var state = row.getString( "status" );
    // Any status other than resolved or assigned is shown as awaiting acceptance.
    return kind + "  ·  " + ( state.equals( "resolved" ) ? "已解决" :
      state.equals( "assigned" ) ? "处理中" : "待受理" );
  }

  static String preview( final String text )
  {
    final var line = text.replaceAll( "\\s+", " " );
    // Whitespace runs collapse to one space; text longer than 15 code points is cut at 15 and gets
    // an ellipsis.
    return line.codePointCount( 0, line.length() ) > 15 ?
      line.substring( 0, line.offsetByCodePoints( 0, 15 ) ) + "…" : line;
  }

  private void wrap( final String text )
  {
    for( final var raw : text.split( "\\r?\\n" ) )
    {
      for( var index = 0; index < raw.length(); )
      {
        var end = Math.min( index + 36, raw.length() );
        // A high surrogate at the cut point moves the cut back one char so the pair stays
        // together. Empty input lines add nothing, because the inner loop does not run.
        if( Character.isHighSurrogate( raw.charAt( end - 1 ) ) &&
            end < raw.length() )
          end--;
        lines.add( raw.substring( index, end ) );
        index = end;
      }
    }
  }

  void select( final int index )
  {
    selected = index;
    lines.clear();
    final var row = rows.get( index );
    if( news )
    {
      wrap( row.getString( "title" ) );
      wrap( row.getString( "body" ) );
      first = 0;
      return;
    }
    // Ticket detail lists the original content first, then each message labelled as staff, a
    // reopen request, or the user.
    wrap( "我    " + row.getString( "content" ) );
    for( final var m : row.get( "messages" ) )
    {
      final var sender = m.getString( "by" ).equals( "staff" ) ? "客服" :
        m.getBoolean( "reopened", false ) ? "我申请重开" : "我";
      wrap( sender + "    " + m.getString( "text" ) );
    }
    first = Math.max( 0, ( lines.size() - 1 ) / LINES * LINES );
  }
}
