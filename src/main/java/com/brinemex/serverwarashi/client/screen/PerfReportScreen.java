/*
 * Draws a performance report as a centred panel with three tabs, a profiling start/stop button,
 * page buttons, a summary line, a sortable table and a scrollbar. It turns clicks, the mouse wheel
 * and keys into view changes or server commands. Every render recomputes the layout from the
 * window size and rebuilds the hits list as each clickable area is drawn. mouseClicked then tests
 * that list in registration order. Each tab's view state lives in a PerfReportTabState, whose
 * cached rows are rebuilt lazily after updateReport, sorting or expansion clears them.
 */
package com.brinemex.serverwarashi.client.screen;

import com.brinemex.serverwarashi.client.screen.PerfReportRows.Row;
import com.brinemex.serverwarashi.client.screen.PerfReportRows.SortKey;
import com.brinemex.serverwarashi.client.screen.PerfReportTableRenderer.HeaderState;
import com.brinemex.serverwarashi.client.screen.PerfReportTableRenderer.Layout;
import com.brinemex.serverwarashi.client.screen.PerfReportTableRenderer.RowContext;
import com.brinemex.serverwarashi.client.screen.PerfReportTableRenderer.SortHeader;
import com.brinemex.serverwarashi.client.screen.PerfReportTableRenderer.TableContext;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.network.PerfScreenSubscriptionPayload;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PerfReportScreen extends Screen {
    /**
     * Replaced only by updateReport, as is the profiling flag below. toggleProfiling never changes
     * either, so the start/stop label follows what updateReport last supplied.
     */
    private PerfReportData report;
    private boolean profiling;
    /**
     * One state per Tab, put in for every constant by the constructor, so state() never returns
     * null and switching tabs keeps each tab's scroll, page, sort and expansions.
     */
    private final EnumMap<Tab, PerfReportTabState> states = new EnumMap<>(Tab.class);
    /**
     * Clickable areas from the last render, in drawing order: close, tabs, session, page buttons,
     * sort headers, then visible rows. The list is cleared and refilled each frame, and
     * mouseClicked activates the first match, so earlier entries win where areas overlap.
     */
    private final List<Hit> hits = new ArrayList<>();
    private Tab selectedTab = Tab.CHUNKS;
    /**
     * Pixel height of the current page's rows as of the last render. The wheel and key handlers
     * clamp against this stored value rather than recomputing it.
     */
    private int contentHeight;

    public PerfReportScreen(PerfReportData report, boolean profiling) {
        super(Component.translatable("screen.serverwarashi.profiler.title"));
        this.report = report;
        this.profiling = profiling;
        for (Tab tab : Tab.values()) {
            states.put(tab, new PerfReportTabState());
        }
    }

    public void updateReport(PerfReportData report, boolean profiling) {
        this.report = report;
        this.profiling = profiling;
        // Only clears cached rows and marks remembered orders stale. Scroll, page, sort and
        // expansions survive, and rows rebuild on the next render using the remembered order.
        states.values().forEach(PerfReportTabState::refresh);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, PerfReportStyle.BACKDROP);
        PerfReportGeometry geometry = geometry();
        List<Row> rows = visibleRows();
        PerfReportTabState state = state();
        // At least one row tall, so an empty page still has room for the no-data line; e.g. 30
        // rows give 30 * 14 = 420 px.
        contentHeight = Math.max(PerfReportStyle.ROW_HEIGHT, rows.size() * PerfReportStyle.ROW_HEIGHT);
        // Clamped before drawing because the row count may have shrunk since the last frame, e.g.
        // after a report update.
        state.scroll = PerfReportStyle.clampScroll(state.scroll, contentHeight, geometry.viewHeight());

        // Must be emptied before the render steps below, each of which appends its clickable
        // areas.
        hits.clear();
        renderPanel(graphics, geometry);
        renderTitle(graphics, geometry, mouseX, mouseY);
        renderControls(graphics, geometry, mouseX, mouseY);
        renderSummary(graphics, geometry);
        renderTableHeader(graphics, geometry, mouseX, mouseY);
        renderRows(graphics, geometry, rows, mouseX, mouseY);
        renderScrollbar(graphics, geometry);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the primary button triggers controls; other buttons fall through to the default
        // handling.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        for (Hit hit : hits) {
            if (hit.contains(mouseX, mouseY)) {
                activate(hit);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        PerfReportGeometry geometry = geometry();
        PerfReportTabState state = state();
        // Each wheel event moves three rows (42 px) whatever its magnitude, and positive scrollY
        // moves toward the top. The event is always reported as consumed.
        state.scroll = PerfReportStyle.clampScroll(
                state.scroll - (int) Math.signum(scrollY) * PerfReportStyle.ROW_HEIGHT * 3,
                contentHeight,
                geometry.viewHeight());
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // GLFW key codes: up, down, page up, page down, home, end
        int step = switch (keyCode) {
            case 265 -> -PerfReportStyle.ROW_HEIGHT;
            case 264 -> PerfReportStyle.ROW_HEIGHT;
            case 266 -> -geometry().viewHeight();
            case 267 -> geometry().viewHeight();
            // Home adds the negated offset so the sum is 0, and End adds the full content height
            // and relies on the clamp to stop at the last row.
            case 268 -> -state().scroll;
            case 269 -> contentHeight;
            default -> 0;
        };
        // Unlisted keys, such as Escape, keep the default Screen behaviour.
        if (step == 0) {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        state().scroll = PerfReportStyle.clampScroll(state().scroll + step, contentHeight, geometry().viewHeight());
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in single player while the report is open.
        return false;
    }

    /**
     * Closed or replaced: the server is told, so it stops pushing live reports to this player as a
     * screen viewer.
     */
    @Override
    public void removed() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // The channel check skips the notice when the connection has no channel for this payload.
        if (connection != null && NetworkRegistry.hasChannel(connection, PerfScreenSubscriptionPayload.TYPE.id())) {
            PacketDistributor.sendToServer(new PerfScreenSubscriptionPayload(false));
        }
    }

    private void renderPanel(GuiGraphics graphics, PerfReportGeometry geometry) {
        graphics.fill(
                geometry.panelX(),
                geometry.panelY(),
                geometry.panelRight(),
                geometry.panelBottom(),
                PerfReportStyle.PANEL);
        graphics.renderOutline(
                geometry.panelX(),
                geometry.panelY(),
                geometry.panelWidth(),
                geometry.panelHeight(),
                PerfReportStyle.BORDER);
        // Title strip filled over the panel's top TITLE_HEIGHT pixels, inside the outline drawn
        // just before.
        graphics.fill(
                geometry.panelX(),
                geometry.panelY(),
                geometry.panelRight(),
                geometry.panelY() + PerfReportStyle.TITLE_HEIGHT,
                PerfReportStyle.HEADER);
    }

    private void renderTitle(GuiGraphics graphics, PerfReportGeometry geometry, int mouseX, int mouseY) {
        graphics.drawString(
                this.font,
                this.title,
                geometry.contentX(),
                geometry.panelY() + 8,
                PerfReportStyle.ACCENT,
                true);

        String close = "x";
        // 14 px square close box, right-aligned inside the panel padding and inset 5 px from the
        // top of the title strip.
        int closeX = geometry.panelRight() - PerfReportStyle.PADDING - 14;
        Hit hit = new Hit(Action.CLOSE, null, new PerfReportBounds(
                closeX,
                geometry.panelY() + 5,
                14,
                14));
        // renderControl also registers the hit, so the close box is clickable on the next click.
        renderControl(graphics, hit.bounds(), close, false, hit.contains(mouseX, mouseY), hit);
    }

    private void renderControls(GuiGraphics graphics, PerfReportGeometry geometry, int mouseX, int mouseY) {
        int y = geometry.panelY() + PerfReportStyle.TITLE_HEIGHT + 4;
        // Three tabs plus two gaps must fit the content width, capped at TAB_WIDTH; e.g.
        // contentWidth 729 gives (729 - 6) / 3 = 241, so 72, while 150 gives 48.
        int tabWidth = Math.min(
                PerfReportStyle.TAB_WIDTH,
                Math.max(1, (geometry.contentWidth() - PerfReportStyle.GAP * 2) / 3));
        int x = geometry.contentX();
        for (Tab tab : Tab.values()) {
            Hit hit = new Hit(Action.TAB, tab, new PerfReportBounds(
                    x,
                    y,
                    tabWidth,
                    PerfReportStyle.CONTROL_HEIGHT));
            renderControl(
                    graphics,
                    hit.bounds(),
                    PerfDisplayText.translated(tab.key),
                    selectedTab == tab,
                    hit.contains(mouseX, mouseY),
                    hit);
            x += tabWidth + PerfReportStyle.GAP;
        }

        // The session row follows the tabs, and the page row follows the session row, each one
        // CONTROL_HEIGHT plus GAP lower.
        y += PerfReportStyle.CONTROL_HEIGHT + PerfReportStyle.GAP;
        renderSessionControl(graphics, geometry, y, mouseX, mouseY);
        renderPageControls(
                graphics,
                geometry,
                y + PerfReportStyle.CONTROL_HEIGHT + PerfReportStyle.GAP,
                mouseX,
                mouseY);
    }

    private void renderTableHeader(GuiGraphics graphics, PerfReportGeometry geometry, int mouseX, int mouseY) {
        TableContext context = tableContext(geometry);
        PerfReportTableRenderer.renderHeader(
                graphics,
                this.font,
                context,
                new HeaderState(state().sort, state().stale, mouseX, mouseY));
        // Sort hits are added after the header is drawn, with bounds taken from the table renderer
        // so click areas match the drawn columns.
        for (SortHeader header : PerfReportTableRenderer.sortHeaders(context)) {
            hits.add(new Hit(Action.SORT, header.sort(), header.bounds()));
        }
    }

    private void renderSessionControl(
            GuiGraphics graphics, PerfReportGeometry geometry, int y, int mouseX, int mouseY) {
        PerfReportBounds bounds = new PerfReportBounds(
                geometry.contentX(),
                y,
                PerfReportStyle.SESSION_BUTTON_WIDTH,
                PerfReportStyle.CONTROL_HEIGHT);
        Hit hit = new Hit(Action.TOGGLE_PROFILE, null, bounds);
        // The button reads stop and is drawn as selected while profiling, and clicking sends the
        // matching command through toggleProfiling.
        String key = profiling
                ? "screen.serverwarashi.profiler.stop"
                : "screen.serverwarashi.profiler.start";
        renderControl(
                graphics,
                bounds,
                PerfDisplayText.translated(key),
                profiling,
                hit.contains(mouseX, mouseY),
                hit);

        // Recomputed every frame with the current wall-clock time, then fitted to whatever width
        // remains right of the button.
        String status = PerfTimeText.session(
                report,
                profiling,
                System.currentTimeMillis()).getString();
        int statusX = bounds.right() + PerfReportStyle.GAP * 2;
        graphics.drawString(
                this.font,
                PerfReportStyle.fit(
                        this.font,
                        status,
                        Math.max(1, geometry.contentRight() - statusX)),
                statusX,
                y + 4,
                PerfReportStyle.MUTED,
                true);
    }

    private void renderPageControls(
            GuiGraphics graphics, PerfReportGeometry geometry, int y, int mouseX, int mouseY) {
        int x = geometry.contentX();
        Hit previous = new Hit(Action.PREVIOUS_PAGE, null, new PerfReportBounds(
                x,
                y,
                PerfReportStyle.PAGE_BUTTON_WIDTH,
                PerfReportStyle.CONTROL_HEIGHT));
        renderControl(graphics, previous.bounds(), "<", false, previous.contains(mouseX, mouseY), previous);

        int pages = pageCount();
        // state().page is zero-based, so the label shows it plus one beside the total page count.
        String label = PerfDisplayText.translated(
                "screen.serverwarashi.profiler.page",
                state().page + 1,
                pages);
        int labelX = x + PerfReportStyle.PAGE_BUTTON_WIDTH + PerfReportStyle.GAP;
        graphics.drawString(this.font, label, labelX, y + 4, PerfReportStyle.MUTED, true);

        // The next button follows the label but is pulled left so it never passes the content's
        // right edge; e.g. a 60 px label puts it at contentX + 20 + 3 + 60 + 3 = contentX + 86
        // unless contentRight - 20 is smaller.
        int nextX = Math.min(
                labelX + this.font.width(label) + PerfReportStyle.GAP,
                geometry.contentRight() - PerfReportStyle.PAGE_BUTTON_WIDTH);
        Hit next = new Hit(Action.NEXT_PAGE, null, new PerfReportBounds(
                nextX,
                y,
                PerfReportStyle.PAGE_BUTTON_WIDTH,
                PerfReportStyle.CONTROL_HEIGHT));
        renderControl(graphics, next.bounds(), ">", false, next.contains(mouseX, mouseY), next);
    }

    private void renderControl(
            GuiGraphics graphics,
            PerfReportBounds bounds,
            String label,
            boolean selected,
            boolean hovered,
            Hit hit) {
        // Selected outranks hover, so the active tab and the button shown while profiling keep
        // their colour under the mouse.
        int color = selected
                ? PerfReportStyle.SELECTED
                : hovered ? PerfReportStyle.HOVER : PerfReportStyle.CONTROL;
        graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), color);
        graphics.renderOutline(
                bounds.x(),
                bounds.y(),
                bounds.width(),
                bounds.height(),
                PerfReportStyle.BORDER);
        // The label is fitted 2 px inside each side and centred; since fit never exceeds the inner
        // width, textX stays inside the box.
        String fitted = PerfReportStyle.fit(this.font, label, Math.max(1, bounds.width() - 4));
        int textX = bounds.x() + (bounds.width() - this.font.width(fitted)) / 2;
        // The colour -1 is opaque white in ARGB, used for selected labels.
        graphics.drawString(
                this.font,
                fitted,
                textX,
                bounds.y() + 4,
                selected ? -1 : PerfReportStyle.TEXT,
                true);
        // Every drawn control becomes clickable, and the order of these calls decides priority in
        // mouseClicked.
        hits.add(hit);
    }

    private void renderSummary(GuiGraphics graphics, PerfReportGeometry geometry) {
        // Locale.ROOT fixes '.' as decimal point and ',' as grouping separator whatever the client
        // language; e.g. 1234567 ticks print as 1,234,567 and 12345 ms as 12.3.
        String text = PerfDisplayText.translated(
                "screen.serverwarashi.profiler.summary",
                String.format(Locale.ROOT, "%.2f", report.serverMspt()),
                String.format(Locale.ROOT, "%.1f", report.elapsedMillis() / 1000.0D),
                String.format(Locale.ROOT, "%,d", report.tickCount()),
                report.intervalMicros(),
                String.format(Locale.ROOT, "%,d", omittedForTab()));
        // Drawn 3 px into the SUMMARY_HEIGHT band that geometry() reserves between the controls
        // and the table header.
        int y = geometry.panelY() + PerfReportStyle.TITLE_HEIGHT
                + PerfReportStyle.CONTROLS_HEIGHT + PerfReportStyle.GAP;
        graphics.drawString(
                this.font,
                PerfReportStyle.fit(this.font, text, geometry.contentWidth()),
                geometry.contentX(),
                y,
                PerfReportStyle.MUTED,
                true);
    }

    private void renderRows(
            GuiGraphics graphics, PerfReportGeometry geometry, List<Row> rows, int mouseX, int mouseY) {
        // The scissor clips rows to the table viewport, so a row scrolled partly out of view is
        // cut at the edge.
        graphics.enableScissor(
                geometry.contentX(),
                geometry.rowsY(),
                geometry.contentRight(),
                geometry.rowsBottom());
        // Rows are laid out from the viewport top shifted up by the scroll offset; rows outside
        // the viewport are skipped in renderRow.
        int y = geometry.rowsY() - state().scroll;
        if (rows.isEmpty()) {
            graphics.drawString(
                    this.font,
                    PerfDisplayText.translated("screen.serverwarashi.profiler.no_data"),
                    geometry.contentX() + 2,
                    y + 3,
                    PerfReportStyle.MUTED,
                    true);
        }
        // index counts within the current page, so the striping restarts on each page.
        for (int index = 0; index < rows.size(); index++) {
            renderRow(graphics, geometry, rows.get(index), index, y, mouseX, mouseY);
            y += PerfReportStyle.ROW_HEIGHT;
        }
        graphics.disableScissor();
    }

    private void renderRow(
            GuiGraphics graphics,
            PerfReportGeometry geometry,
            Row row,
            int index,
            int y,
            int mouseX,
            int mouseY) {
        // Rows entirely above or below the viewport are neither drawn nor added as hits, so hidden
        // rows can't be clicked. A partly visible row is handled in full.
        if (y + PerfReportStyle.ROW_HEIGHT <= geometry.rowsY() || y >= geometry.rowsBottom()) {
            return;
        }

        // Computed before the background fill so the highlight uses the same areas that clicks
        // will.
        List<Hit> rowHits = rowHits(row, geometry, y);
        boolean hovered = rowHits.stream().anyMatch(hit -> hit.contains(mouseX, mouseY));
        // Hover is judged on the row's clickable areas only, not its full width; otherwise
        // even-indexed rows get the ROW_ALT stripe.
        if (hovered || index % 2 == 0) {
            graphics.fill(
                    geometry.contentX(),
                    y,
                    geometry.contentRight(),
                    y + PerfReportStyle.ROW_HEIGHT,
                    hovered ? PerfReportStyle.HOVER : PerfReportStyle.ROW_ALT);
        }

        PerfReportTableRenderer.renderRow(
                graphics,
                this.font,
                new RowContext(tableContext(geometry), row, y));
        // Appended after drawing; rows come last in hits, so the controls registered earlier take
        // priority.
        hits.addAll(rowHits);
    }

    private List<Hit> rowHits(Row row, PerfReportGeometry geometry, int y) {
        List<Hit> result = new ArrayList<>(2);
        // The teleport area covers only the coordinate bounds the renderer reports. It is added
        // before the expand area, so it wins where both overlap.
        if (row.teleportCommand() != null) {
            RowContext context = new RowContext(tableContext(geometry), row, y);
            PerfReportBounds bounds = PerfReportTableRenderer.coordinateBounds(this.font, context);
            if (bounds != null) {
                result.add(new Hit(Action.TELEPORT, row.teleportCommand(), bounds));
            }
        }
        if (row.expandable()) {
            // The expand area spans the label column from the left content edge for one row
            // height.
            int clickWidth = PerfReportTableRenderer.labelWidth(tableContext(geometry));
            result.add(new Hit(
                    Action.EXPAND,
                    row.expansionKey(),
                    new PerfReportBounds(geometry.contentX(), y, clickWidth, PerfReportStyle.ROW_HEIGHT)));
        }
        return result;
    }

    private void renderScrollbar(GuiGraphics graphics, PerfReportGeometry geometry) {
        // The bar appears only when the page's rows overflow the viewport.
        int maxScroll = Math.max(0, contentHeight - geometry.viewHeight());
        if (maxScroll == 0) {
            return;
        }
        // Thumb size follows the visible fraction, with a minimum of 12 px. For example, view 200
        // and content 800 give a 50 px thumb and 150 px of travel, and scroll 300 of a maximum 600
        // puts the thumb 75 px down.
        int thumbHeight = Math.max(12, geometry.viewHeight() * geometry.viewHeight() / contentHeight);
        int travel = geometry.viewHeight() - thumbHeight;
        int thumbY = geometry.rowsY() + Math.round((float) travel * state().scroll / maxScroll);
        // The track sits in the GAP plus SCROLLBAR_WIDTH strip that geometry() leaves out of
        // contentWidth.
        int x = geometry.contentRight() + PerfReportStyle.GAP;
        graphics.fill(
                x,
                geometry.rowsY(),
                x + PerfReportStyle.SCROLLBAR_WIDTH,
                geometry.rowsBottom(),
                PerfReportStyle.SEPARATOR);
        graphics.fill(
                x,
                thumbY,
                x + PerfReportStyle.SCROLLBAR_WIDTH,
                thumbY + thumbHeight,
                PerfReportStyle.BORDER);
    }

    private void activate(Hit hit) {
        switch (hit.action()) {
            // onClose leaves the screen, which leads to removed() and the unsubscribe notice.
            case CLOSE -> onClose();
            // Switching tab needs no rebuild here; the next render reads that tab's own state.
            case TAB -> selectedTab = (Tab) hit.target();
            case SORT -> selectSort((SortKey) hit.target());
            case EXPAND -> toggleExpanded((String) hit.target());
            case TELEPORT -> sendCommand((String) hit.target());
            case TOGGLE_PROFILE -> toggleProfiling();
            case PREVIOUS_PAGE -> changePage(-1);
            case NEXT_PAGE -> changePage(1);
        }
    }

    private void selectSort(SortKey sort) {
        PerfReportTabState state = state();
        // resort wipes the old order, page and scroll. Rows are then rebuilt at once and their new
        // order is recorded as the stable order for later rebuilds.
        state.resort(sort);
        state.rows = buildRows();
        state.rememberOrder();
    }

    private void toggleExpanded(String key) {
        // Set.remove returns false when the key was absent, so one call both collapses an expanded
        // row and tells when to expand instead.
        if (!state().expanded.remove(key)) {
            state().expanded.add(key);
        }
        // Dropping the cache makes the next render rebuild rows with the new expansion, keeping
        // the remembered order.
        state().rows = null;
    }

    private List<Row> visibleRows() {
        List<Row> rows = allRows();
        // The page is clamped on every read because a rebuilt list can be shorter than before.
        state().page = PerfReportPager.clampPage(state().page, rows.size());
        return PerfReportPager.page(rows, state().page);
    }

    private List<Row> allRows() {
        // null means the cache was cleared; the rebuild also gives any new row keys a place in
        // stableOrder.
        if (state().rows == null) {
            state().rows = buildRows();
            state().rememberOrder();
        }
        return state().rows;
    }

    private int pageCount() {
        return PerfReportPager.pageCount(allRows().size());
    }

    private void changePage(int delta) {
        // The result is clamped to the valid range, so clicking past the first or last page leaves
        // the page as it is. Scroll resets to the top of the new page.
        state().page = PerfReportPager.clampPage(state().page + delta, allRows().size());
        state().scroll = 0;
    }

    private List<Row> buildRows() {
        return switch (selectedTab) {
            // Each tab builds from the same report with its own sort and remembered order; the
            // tickables list takes no expansion set.
            case CHUNKS -> PerfReportRows.chunks(
                    report,
                    state().sort,
                    state().expanded,
                    state().stableOrder);
            case TICKABLES -> PerfReportRows.tickables(
                    report,
                    state().sort,
                    state().stableOrder);
            case PLAYERS -> PerfReportRows.players(
                    report,
                    state().sort,
                    state().expanded,
                    state().stableOrder);
        };
    }

    private void sendCommand(String command) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Without a connection the command is dropped.
        if (connection != null) {
            connection.sendCommand(command);
        }
    }

    private void toggleProfiling() {
        // ClientPacketListener.sendCommand takes the command without a leading slash. The local
        // profiling flag is not changed here, since only updateReport sets it.
        sendCommand(profiling ? "warashi perf analyze stop" : "warashi perf analyze start");
    }

    private TableContext tableContext(PerfReportGeometry geometry) {
        return new TableContext(geometry, selectedTab.layout);
    }

    private int omittedForTab() {
        return switch (selectedTab) {
            case CHUNKS -> report.omittedChunks();
            case TICKABLES -> report.omittedTickables();
            case PLAYERS -> report.omittedOwnerSources();
        };
    }

    private PerfReportGeometry geometry() {
        // The panel is the window less a 16 px margin per side, at least 1 and at most 760 px
        // wide, and centred; e.g. a 1000 px window gives 760 px at x = 120.
        int panelWidth = Math.min(
                PerfReportStyle.MAX_PANEL_WIDTH,
                Math.max(1, this.width - PerfReportStyle.MARGIN * 2));
        int panelHeight = Math.max(1, this.height - PerfReportStyle.MARGIN * 2);
        int panelX = Math.max(0, (this.width - panelWidth) / 2);
        int panelY = Math.max(0, (this.height - panelHeight) / 2);
        int contentX = panelX + PerfReportStyle.PADDING;
        // Content leaves PADDING on both sides plus room for the scrollbar and its gap; for a 760
        // px panel that is 760 - 24 - 4 - 3 = 729.
        int contentWidth = Math.max(
                1,
                panelWidth - PerfReportStyle.PADDING * 2
                        - PerfReportStyle.SCROLLBAR_WIDTH
                        - PerfReportStyle.GAP);
        // Rows start below the title, controls, summary and header bands: panelY + 25 + 61 + 16 +
        // 15 = panelY + 117.
        int rowsY = panelY + PerfReportStyle.TITLE_HEIGHT + PerfReportStyle.CONTROLS_HEIGHT
                + PerfReportStyle.SUMMARY_HEIGHT + PerfReportStyle.HEADER_HEIGHT;
        // Keeps at least one pixel of row area when the window is too short for the fixed bands.
        int rowsBottom = Math.max(rowsY + 1, panelY + panelHeight - PerfReportStyle.PADDING);
        return new PerfReportGeometry(
                panelX,
                panelY,
                panelWidth,
                panelHeight,
                contentX,
                contentWidth,
                rowsY,
                rowsBottom);
    }

    private PerfReportTabState state() {
        // Never null, since the constructor puts in a state for every Tab.
        return states.get(selectedTab);
    }

    /**
     * Each tab pairs a translation key for its button label with the column layout passed to the
     * table renderer.
     */
    private enum Tab {
        CHUNKS("screen.serverwarashi.profiler.tab.chunks", Layout.CHUNKS),
        TICKABLES("screen.serverwarashi.profiler.tab.tickables", Layout.TICKABLES),
        PLAYERS("screen.serverwarashi.profiler.tab.players", Layout.PLAYERS);

        private final String key;
        private final Layout layout;

        Tab(String key, Layout layout) {
            this.key = key;
            this.layout = layout;
        }
    }

    /**
     * What a clicked Hit does; activate dispatches on it.
     */
    private enum Action {
        CLOSE,
        TAB,
        SORT,
        EXPAND,
        TELEPORT,
        TOGGLE_PROFILE,
        PREVIOUS_PAGE,
        NEXT_PAGE
    }

    /**
     * A clickable rectangle and its action. target is a Tab for TAB, a SortKey for SORT, an
     * expansion key for EXPAND and a command for TELEPORT; every other action carries null.
     */
    private record Hit(Action action, Object target, PerfReportBounds bounds) {
        boolean contains(double mouseX, double mouseY) {
            return bounds.contains(mouseX, mouseY);
        }
    }
}
