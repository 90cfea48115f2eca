/*
 * Draws the profiler report table's header band and rows for three layouts, and computes the
 * clickable regions for sort headers and coordinate links. Columns run left to right: label,
 * position, the layout's extra columns, then MSPT, MAX and samples. Each render path moves an x
 * cursor along by widths from PerfReportGeometry. sortHeaders repeats the same column arithmetic
 * as renderHeader, so its hit boxes line up with the drawn labels; a change to column order or
 * widths must be made in both paths.
 */
package com.brinemex.serverwarashi.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class PerfReportTableRenderer {
  private PerfReportTableRenderer() {
  }

  /**
   * Chooses which extra columns sit between position and the metrics; headingKey is the
   * translation key for the label column's heading.
   */
  enum Layout {
    CHUNKS("screen.serverwarashi.profiler.header.chunk"),
    TICKABLES("screen.serverwarashi.profiler.header.tickable"),
    PLAYERS("screen.serverwarashi.profiler.header.player_source");

    private final String headingKey;

    Layout(String headingKey) {
      this.headingKey = headingKey;
    }
  }

  record TableContext(PerfReportGeometry geometry, Layout layout) {
  }

  record RowContext(TableContext table, PerfReportRows.Row row, int y) {
  }

  record SortHeader(PerfReportRows.SortKey sort, PerfReportBounds bounds) {
  }

  /**
   * The selected key's label is drawn bold and its column gets the selection fill; stale
   * additionally italicises that selected label; the mouse position drives the hover fill.
   */
  record HeaderState(PerfReportRows.SortKey selected, boolean stale,
                     int mouseX, int mouseY) {
  }

  static void renderHeader(GuiGraphics graphics, Font font,
                           TableContext context, HeaderState state) {
    PerfReportGeometry geometry = context.geometry();
    // The header band sits HEADER_HEIGHT above the first row, and its fill stops 2 px short of
    // rowsY, leaving a gap above the rows.
    int y = geometry.rowsY() - PerfReportStyle.HEADER_HEIGHT;
    graphics.fill(geometry.contentX(), y, geometry.contentRight(),
        geometry.rowsY() - 2, PerfReportStyle.HEADER);
    // Highlights are filled before any header text is drawn, so the labels stay visible on top of
    // them.
    renderSortHighlights(graphics, context, state);
    int labelWidth = labelWidth(context);
    drawCell(graphics, font,
        PerfDisplayText.translated(context.layout().headingKey),
        geometry.contentX(), y + 2, labelWidth,
        false, PerfReportStyle.MUTED);
    int x = geometry.contentX() + labelWidth;
    drawCell(graphics, font, PerfDisplayText.translated(
            "screen.serverwarashi.profiler.header.pos"),
        x, y + 2, geometry.positionWidth(), false, PerfReportStyle.MUTED);
    x = renderExtraHeader(graphics, font, context, x + geometry.positionWidth(),
        y + 2, state);
    renderMetricHeader(graphics, font, geometry, x, y + 2, state);
  }

  /**
   * Builds hit boxes only for sortable columns: the tickables type column and the players
   * last-login column are stepped over without a header. That gives five headers for chunks, three
   * for tickables and four for players, returned as an unmodifiable list. For example, with
   * contentX 10, label width 100 and position width 60, the first chunk header starts at x 170.
   */
  static List<SortHeader> sortHeaders(TableContext context) {
    PerfReportGeometry geometry = context.geometry();
    int y = geometry.rowsY() - PerfReportStyle.HEADER_HEIGHT;
    int x = geometry.contentX() + labelWidth(context) + geometry.positionWidth();
    List<SortHeader> headers = new ArrayList<>(5);
    if (context.layout() == Layout.CHUNKS) {
      headers.add(header(PerfReportRows.SortKey.ENTITIES, x, y,
          geometry.countWidth()));
      x += geometry.countWidth();
      headers.add(header(PerfReportRows.SortKey.BLOCK_ENTITIES, x, y,
          geometry.countWidth()));
      x += geometry.countWidth();
    } else if (context.layout() == Layout.TICKABLES) {
      x += geometry.typeWidth();
    } else {
      headers.add(header(PerfReportRows.SortKey.CHUNKS, x, y,
          geometry.countWidth()));
      x += geometry.countWidth() + geometry.lastLoginWidth();
    }
    headers.add(header(PerfReportRows.SortKey.MSPT, x, y,
        geometry.msptWidth()));
    x += geometry.msptWidth();
    headers.add(header(PerfReportRows.SortKey.MAX, x, y,
        geometry.maxWidth()));
    x += geometry.maxWidth();
    headers.add(header(PerfReportRows.SortKey.SAMPLES, x, y,
        geometry.samplesWidth()));
    return List.copyOf(headers);
  }

  private static SortHeader header(PerfReportRows.SortKey sort, int x, int y,
                                   int width) {
    // The hit box height is a fixed 13 and is not derived from HEADER_HEIGHT.
    return new SortHeader(sort, new PerfReportBounds(x, y, width, 13));
  }

  private static void renderSortHighlights(GuiGraphics graphics,
                                           TableContext context,
                                           HeaderState state) {
    for (SortHeader header : sortHeaders(context)) {
      boolean hovered = header.bounds().contains(state.mouseX(), state.mouseY());
      // Only the selected column or the hovered column is filled; when a column is both, the
      // selected colour wins.
      if (header.sort() != state.selected() && !hovered) {
        continue;
      }
      PerfReportBounds bounds = header.bounds();
      graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(),
          header.sort() == state.selected() ? PerfReportStyle.SELECTED : 0xFF31404B);
    }
  }

  /**
   * Cells follow the same column order as renderHeader, and text sits 3 px below the row's top
   * edge.
   */
  static void renderRow(GuiGraphics graphics, Font font, RowContext context) {
    PerfReportRows.Row row = context.row();
    PerfReportGeometry geometry = context.table().geometry();
    int labelWidth = labelWidth(context.table());
    renderLabel(graphics, font, context, labelWidth);
    int x = geometry.contentX() + labelWidth;
    renderPosition(graphics, font, context, x);
    x = renderExtraCells(graphics, font, context,
        x + geometry.positionWidth());
    renderMetricCells(graphics, font, geometry, row, x, context.y() + 3);
  }

  /**
   * Returns null when the row has no coordinate, so callers must check for it. Otherwise the box
   * begins 3 px into the position column, where drawCell places left-aligned text. It uses the
   * same width-minus-6 fit, so the clickable area spans only the drawn text.
   */
  static PerfReportBounds coordinateBounds(Font font, RowContext context) {
    if (context.row().coordinate().isEmpty()) {
      return null;
    }
    PerfReportGeometry geometry = context.table().geometry();
    String coordinate = PerfReportStyle.fit(font, context.row().coordinate(),
        Math.max(1, geometry.positionWidth() - 6));
    int x = geometry.contentX() + labelWidth(context.table()) + 3;
    return new PerfReportBounds(x, context.y(), font.width(coordinate),
        PerfReportStyle.ROW_HEIGHT);
  }

  private static void renderLabel(GuiGraphics graphics, Font font,
                                  RowContext context, int labelWidth) {
    // Nesting shifts the label right by depth * INDENT and narrows it by the same amount, which
    // keeps its right edge fixed; for example, depth 2 with INDENT 8 moves it 16 px.
    int x = context.table().geometry().contentX()
        + context.row().depth() * PerfReportStyle.INDENT;
    int width = labelWidth - context.row().depth() * PerfReportStyle.INDENT;
    // Only expandable rows get a marker, showing "[-] " when expanded and "[+] " when collapsed;
    // the marker is fitted together with the label text.
    String marker = context.row().expandable()
        ? (context.row().expanded() ? "[-] " : "[+] ") : "";
    graphics.drawString(font, PerfReportStyle.fit(font,
        marker + context.row().labelPrefix(), width), x, context.y() + 3,
        PerfReportStyle.TEXT, true);
  }

  private static void renderPosition(GuiGraphics graphics, Font font,
                                     RowContext context, int x) {
    drawCell(graphics, font, context.row().coordinate(), x, context.y() + 3,
        context.table().geometry().positionWidth(), false, PerfReportStyle.LINK);
  }

  private static int renderExtraHeader(GuiGraphics graphics, Font font,
                                       TableContext context, int x, int y,
                                       HeaderState state) {
    if (context.layout() == Layout.CHUNKS) {
      drawHeaderCell(graphics, font, "E", PerfReportRows.SortKey.ENTITIES,
          x, y, context.geometry().countWidth(), state);
      x += context.geometry().countWidth();
      drawHeaderCell(graphics, font, "BE",
          PerfReportRows.SortKey.BLOCK_ENTITIES, x, y,
          context.geometry().countWidth(), state);
      return x + context.geometry().countWidth();
    }
    if (context.layout() == Layout.TICKABLES) {
      drawCell(graphics, font, PerfDisplayText.translated(
              "screen.serverwarashi.profiler.header.type"),
          x, y, context.geometry().typeWidth(), false, PerfReportStyle.MUTED);
      return x + context.geometry().typeWidth();
    }
    if (context.layout() == Layout.PLAYERS) {
      drawHeaderCell(graphics, font, "C", PerfReportRows.SortKey.CHUNKS,
          x, y, context.geometry().countWidth(), state);
      x += context.geometry().countWidth();
      drawCell(graphics, font, PerfDisplayText.translated(
              "screen.serverwarashi.profiler.header.last_login"),
          x, y, context.geometry().lastLoginWidth(), false, PerfReportStyle.MUTED);
      return x + context.geometry().lastLoginWidth();
    }
    // A layout with no extra-column branch adds no width and leaves the cursor unchanged.
    return x;
  }

  private static int renderExtraCells(GuiGraphics graphics, Font font,
                                      RowContext context, int x) {
    PerfReportGeometry geometry = context.table().geometry();
    if (context.table().layout() == Layout.CHUNKS) {
      drawCell(graphics, font, Integer.toString(context.row().entityCount()), x,
          context.y() + 3, geometry.countWidth(), true, PerfReportStyle.TEXT);
      x += geometry.countWidth();
      drawCell(graphics, font, Integer.toString(context.row().blockEntityCount()), x,
          context.y() + 3, geometry.countWidth(), true, PerfReportStyle.TEXT);
      return x + geometry.countWidth();
    }
    if (context.table().layout() == Layout.TICKABLES) {
      drawCell(graphics, font, context.row().type(), x, context.y() + 3,
          geometry.typeWidth(), false, PerfReportStyle.TEXT);
      return x + geometry.typeWidth();
    }
    if (context.table().layout() == Layout.PLAYERS) {
      drawCell(graphics, font, Integer.toString(context.row().chunkCount()), x,
          context.y() + 3, geometry.countWidth(), true, PerfReportStyle.TEXT);
      x += geometry.countWidth();
      // Only rows owned by a player show an online or last-login value; other rows get a blank
      // cell. The age is computed from the wall clock each time the row is drawn.
      String value = context.row().playerOwner()
          ? PerfTimeText.player(context.row().online(),
          context.row().lastLoginEpochMillis(), System.currentTimeMillis())
          .getString() : "";
      drawCell(graphics, font, value, x, context.y() + 3,
          geometry.lastLoginWidth(), false, PerfReportStyle.TEXT);
      return x + geometry.lastLoginWidth();
    }
    return x;
  }

  private static void renderMetricHeader(GuiGraphics graphics, Font font,
                                         PerfReportGeometry geometry, int x,
                                         int y, HeaderState state) {
    drawHeaderCell(graphics, font, "MSPT", PerfReportRows.SortKey.MSPT, x, y,
        geometry.msptWidth(), state);
    x += geometry.msptWidth();
    drawHeaderCell(graphics, font, "MAX", PerfReportRows.SortKey.MAX, x, y,
        geometry.maxWidth(), state);
    x += geometry.maxWidth();
    drawHeaderCell(graphics, font, PerfDisplayText.translated(
            "screen.serverwarashi.profiler.header.samples"),
        PerfReportRows.SortKey.SAMPLES, x, y, geometry.samplesWidth(), state);
  }

  private static void drawHeaderCell(GuiGraphics graphics, Font font,
                                     String value, PerfReportRows.SortKey sort,
                                     int x, int y, int width,
                                     HeaderState state) {
    // Header text reserves 8 px, compared with 6 px in drawCell, and is right-aligned with 4 px of
    // padding.
    String fitted = PerfReportStyle.fit(font, value, Math.max(1, width - 8));
    Component label = headerLabel(fitted, sort, state);
    // Width is measured on the styled Component, so the extra width of a bold selected label is
    // included in the alignment.
    graphics.drawString(font, label, x + width - font.width(label) - 4, y,
        PerfReportStyle.MUTED, true);
  }

  /**
   * Styling depends only on whether this column's key is the selected one; staleness has no effect
   * on unselected labels.
   */
  static Component headerLabel(String value, PerfReportRows.SortKey sort,
                               HeaderState state) {
    boolean selected = sort == state.selected();
    return Component.literal(value).withStyle(style -> style
        .withBold(selected)
        .withItalic(selected && state.stale()));
  }

  private static void renderMetricCells(GuiGraphics graphics, Font font,
                                        PerfReportGeometry geometry,
                                        PerfReportRows.Row row, int x, int y) {
    // Summary rows leave the metric columns blank.
    if (row.summary()) {
      return;
    }
    drawCell(graphics, font, PerfReportRows.metric(row.metric().mspt()),
        x, y, geometry.msptWidth(), true, PerfReportStyle.TEXT);
    x += geometry.msptWidth();
    drawCell(graphics, font, PerfReportRows.metric(row.metric().max()),
        x, y, geometry.maxWidth(), true, PerfReportStyle.TEXT);
    x += geometry.maxWidth();
    // ROOT locale keeps the grouping separator as a comma whatever the user's locale, so 12345 is
    // shown as "12,345".
    drawCell(graphics, font, String.format(Locale.ROOT, "%,d", row.metric().samples()),
        x, y, geometry.samplesWidth(), true, PerfReportStyle.TEXT);
  }

  /**
   * Passes the geometry the combined width of the layout's extra columns: two count columns for
   * chunks, the type column for tickables, and count plus last login for players.
   */
  static int labelWidth(TableContext context) {
    return context.geometry().labelWidth(switch (context.layout()) {
      case CHUNKS -> context.geometry().countWidth() * 2;
      case TICKABLES -> context.geometry().typeWidth();
      case PLAYERS -> context.geometry().countWidth()
          + context.geometry().lastLoginWidth();
    });
  }

  /**
   * Text is fitted to width minus 6, then right-aligned 4 px from the cell's right edge or
   * left-aligned 3 px in. For example, x 200, width 50 and text width 20 give textX 226 when
   * right-aligned.
   */
  private static void drawCell(GuiGraphics graphics, Font font, String value,
                               int x, int y, int width, boolean right,
                               int color) {
    String fitted = PerfReportStyle.fit(font, value, Math.max(1, width - 6));
    int textX = right ? x + width - font.width(fitted) - 4 : x + 3;
    graphics.drawString(font, fitted, textX, y, color, true);
  }
}
