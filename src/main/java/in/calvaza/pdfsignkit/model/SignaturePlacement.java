/*
 * A sealed interface that limits placement to four record kinds, so a switch over it can cover
 * every case without a default branch.
 */
package in.calvaza.pdfsignkit.model;

import java.util.List;

/**
 * Describes where a digital signature should be placed on PDF pages.
 */
public sealed interface SignaturePlacement permits
        SignaturePlacement.CoordinatePlacement,
        SignaturePlacement.TextPlacement,
        SignaturePlacement.FieldPlacement,
        SignaturePlacement.PositionListPlacement {

    record CoordinatePlacement(
            List<Integer> pages,
            float x,
            float y,
            float width,
            float height
    ) implements SignaturePlacement {

        /**
         * Wraps the single page in an immutable one-element list.
         */
        public static CoordinatePlacement onPage(int page, float x, float y, float width, float height) {
            return new CoordinatePlacement(List.of(page), x, y, width, height);
        }

        /**
         * An empty page list stands for every page.
         */
        public static CoordinatePlacement allPages(float x, float y, float width, float height) {
            return new CoordinatePlacement(List.of(), x, y, width, height);
        }
    }

    record TextPlacement(
            String searchText,
            List<Integer> pages,
            TextSearchPosition position,
            float gap,
            float offsetX,
            float width,
            float height
    ) implements SignaturePlacement {

    }

    /**
     * Refers to a field by name only and carries no coordinates.
     */
    record FieldPlacement(String fieldName) implements SignaturePlacement {

    }

    /**
     * Each Position carries its own page, so different pages can use different rectangles.
     */
    record PositionListPlacement(List<Position> positions) implements SignaturePlacement {

        public record Position(int page, float x, float y, float width, float height) {
        }
    }
}
