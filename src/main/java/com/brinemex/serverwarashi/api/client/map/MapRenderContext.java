/*
 * Describes one frame of a map for overlay drawing: the dimension plus a View. The View bundles
 * the visible world rectangle, the screen area, the world-to-screen matrix and the pointer in both
 * spaces. centered derives that View from a world centre, a scale in screen pixels per world
 * block, and the mouse position. The nested records reject null parts. Transform copies its matrix
 * on the way in and on the way out, so callers cannot change the stored pose.
 */
package com.brinemex.serverwarashi.api.client.map;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public record MapRenderContext(ResourceLocation dimension, View view) {

    public MapRenderContext {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(view, "view");
    }

    /** Builds a view for a map whose camera is given by its center rather than its top-left corner. */
    public static View centered(ScreenSize screen, Matrix4f basePose, CenteredView input) {
        // This overload places the map area at the screen's top-left corner, 0,0.
        var area = new ScreenArea(
                new ScreenPoint(0, 0),
                Objects.requireNonNull(screen, "screen"));
        return centered(area, basePose, input);
    }

    public static View centered(ScreenArea area, Matrix4f basePose, CenteredView input) {
        Objects.requireNonNull(area, "area");
        Objects.requireNonNull(basePose, "basePose");
        Objects.requireNonNull(input, "input");
        float scale = input.scale();
        // Written as !(scale > 0) so that NaN is rejected along with zero and negative values.
        if (!(scale > 0.0F) || !Float.isFinite(scale)) {
            throw new IllegalArgumentException("Map scale must be finite and positive");
        }
        var center = input.center();
        var mouse = input.pointer();
        // The size in blocks rounds up and is at least 1. A 300-pixel area covers 150 blocks at
        // scale 2 and ceil(428.57) = 429 blocks at scale 0.7.
        int width = Math.max(1, Mth.ceil(area.size().width() / scale));
        int height = Math.max(1, Mth.ceil(area.size().height() / scale));
        // The origin is the floored top-left corner of that size around the centre. For example,
        // centre x 100.5 with width 150 gives floor(25.5) = 25.
        var origin = new MapViewport.Origin(
                Mth.floor(center.x() - width / 2.0), Mth.floor(center.z() - height / 2.0));

        var viewport = new MapViewport(origin, new MapViewport.Size(width, height));
        // This inverts the pose: take the offset from the area centre, divide by scale and add the
        // world centre. Mouse x 250 in an area centred at 150, at scale 2 with centre x 100, maps
        // to world x 150.
        var mouseWorld = new WorldPoint(
                (mouse.x() - area.centerX()) / scale + center.x(),
                (mouse.y() - area.centerY()) / scale + center.z());
        // The matrix is built on a copy of basePose and acts on a point right to left: shift by
        // minus the centre, scale, then move to the area centre. The result is that the world
        // centre lands at the screen centre.
        var pose = new Matrix4f(basePose).translate((float) area.centerX(), (float) area.centerY(), 0.0F)
                .scale(scale, scale, 1.0F).translate((float) -center.x(), (float) -center.z(), 0.0F);
        return new View(
                new VisibleArea(viewport, area),
                new Transform(pose, scale, center),
                new Pointer(mouse, mouseWorld));
    }

    public record ScreenPoint(int x, int y) {}

    public record WorldPoint(double x, double z) {}

    public record ScreenSize(int width, int height) {
        public ScreenSize {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Screen dimensions must be positive");
            }
        }
    }

    /** Screen-space rectangle occupied by the map. */
    public record ScreenArea(ScreenPoint origin, ScreenSize size) {
        public ScreenArea {
            Objects.requireNonNull(origin, "origin");
            Objects.requireNonNull(size, "size");
        }

        /**
         * The centre keeps half-pixel precision, so a width of 5 at x 0 gives 2.5.
         */
        public double centerX() { return origin.x() + size.width() * 0.5; }

        public double centerY() { return origin.y() + size.height() * 0.5; }

        /**
         * The area is half-open, so points at origin plus size on the right or bottom edge lie
         * outside it.
         */
        public boolean contains(ScreenPoint point) {
            return point.x() >= origin.x()
                    && point.y() >= origin.y()
                    && point.x() < origin.x() + size.width()
                    && point.y() < origin.y() + size.height();
        }
    }

    /** Center-based parameters needed by a map without top-left camera coordinates. */
    public record CenteredView(WorldPoint center, float scale, ScreenPoint pointer) {
        public CenteredView {
            Objects.requireNonNull(center, "center");
            Objects.requireNonNull(pointer, "pointer");
        }
    }

    /** World-to-screen transform of the map. */
    public record Transform(Matrix4f pose, float scale, WorldPoint center) {
        public Transform {
            pose = new Matrix4f(Objects.requireNonNull(pose, "pose"));
            Objects.requireNonNull(center, "center");
        }

        @Override
        public Matrix4f pose() { return new Matrix4f(pose); }
    }

    /** The map region that is actually drawn on screen. */
    public record VisibleArea(MapViewport world, ScreenArea screen) {
        public VisibleArea {
            Objects.requireNonNull(world, "world");
            Objects.requireNonNull(screen, "screen");
        }
    }

    /** Screen-space position and the corresponding world-space position. */
    public record Pointer(ScreenPoint screen, WorldPoint world) {
        public Pointer {
            Objects.requireNonNull(screen, "screen");
            Objects.requireNonNull(world, "world");
        }
    }

    public record View(VisibleArea visible, Transform transform, Pointer pointer) {
        public View {
            Objects.requireNonNull(visible, "visible");
            Objects.requireNonNull(transform, "transform");
            Objects.requireNonNull(pointer, "pointer");
        }

        public MapViewport viewport() { return visible.world(); }

        public ScreenArea screenArea() { return visible.screen(); }
    }
}
