/*
 * Holds complete SVG documents as string constants for drawing a battery gauge, grouped by the
 * side the terminal points to and by fill state. Each Battery icon is drawn in paint order: first
 * a black outline path whose inner subpath cuts a hole, then a white path filling that hole, then
 * either zero to four black bars or one black bolt polygon. A caller picks one constant by
 * direction and level and passes the whole string to an SVG renderer. There is no shared state and
 * no required call order. The Signal group repeats the same naming layout.
 */
package com.zalvidor.rho.indicators;

/**
 * Every constant here joins only string literals, so Java treats it as a compile-time constant and
 * copies its value into each class that reads it. After an icon is edited, those classes must be
 * recompiled to pick up the change.
 */
public final class IndicatorData
{
   /**
    * One bar rule holds in all four directions: a bar is 6 units thick with a 2-unit gap to the
    * next, so bar k (k from 0, counted from the end away from the terminal) starts 8k units past
    * the first. The bars sit at Up y=34,26,18,10; Down y=6,14,22,30; Right x=6,14,22,30; Left
    * x=34,26,18,10.
    */
   public static final class Battery
   {
      /**
       * Portrait icons on a 32 by 46 canvas with the terminal nub at the top (x 7 to 25, y 0 to
       * 4). The body interior spans x 4 to 28 and y 8 to 42, which leaves a 4-unit wall on every
       * side.
       */
      public static final class Up
      {
         /**
          * The outline's inner subpath runs clockwise on screen and the outer one
          * counterclockwise, so under SVG's default nonzero fill rule the inner area is a hole.
          * The white path then paints that hole; without it the background would show through. No
          * bars are drawn, so this is the empty state.
          */
         public static final String LEVEL_0 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"32px\" height=\"46px\" viewBox=\"0 0 32 46 \" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M4,8 h7 V4 h10 v4 h7 V42 H4 V8 M0,4 V46 H32 V4 H25 V0 H7 V4 H0 l0,0 z\"/>"
            + "<path fill=\"#FFFFFF\" d=\"M4,8 h7 V4 h10 v4 h7 V42 H4 V8 z\" />"
            + "</svg>";

         /**
          * One bar, placed at the bottom of the body, away from the terminal. It spans y 34 to 40,
          * 2 units above the interior floor at 42, and x 6 to 26, which leaves 2 units on each
          * side of the 4 to 28 interior. The bars come after the white path because later elements
          * paint on top; in the reverse order the white fill would hide them.
          */
         public static final String LEVEL_1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"32px\" height=\"46px\" viewBox=\"0 0 32 46\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M4,8 h7 V4 h10 v4 h7 V42 H4 V8 M0,4 V46 H32 V4 H25 V0 H7 V4 H0 l0,0 z\" />"
            + "<path fill=\"#FFFFFF\" d=\"M4,8 h7 V4 h10 v4 h7 V42 H4 V8 z\" />"
            + "<rect x=\"6\" y=\"34\" fill=\"#000000\" width=\"20\" height=\"6\" />"
            + "</svg>";
         /**
          * Adds the next bar up at y=26 (34 minus 8), leaving a 2-unit gap above the bar at 34 to
          * 40. The white path here has no closing z, but a fill closes an open subpath on its own,
          * so the filled shape is the same as the closed version.
          */
         public static final String LEVEL_2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"32px\" height=\"46px\" viewBox=\"0 0 32 46\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M4,8 h7 V4 h10 v4 h7 V42 H4 V8 M0,4 V46 H32 V4 H25 V0 H7 V4 H0 l0,0 z\" />"
            + "<path fill=\"#FFFFFF\" d=\"M4,8 h7 V4 h10 v4 h7 V42 H4 V8\" />"
            + "<rect x=\"6\" y=\"26\" fill=\"#000000\" width=\"20\" height=\"6\" />"
            + "<rect x=\"6\" y=\"34\" fill=\"#000000\" width=\"20\" height=\"6\" />"
            + "</svg>";
         /**
          * Three bars, stacking upward to y 18 to 24.
          */
         public static final String LEVEL_3 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"32px\" height=\"46px\" viewBox=\"0 0 32 46\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M4,8 h7 V4 h10 v4 h7 V42 H4 V8 M0,4 V46 H32 V4 H25 V0 H7 V4 H0 l0,0 z\" />"
            + "<path fill=\"#FFFFFF\" d=\"M4,8 h7 V4 h10 v4 h7 V42 H4 V8\" />"
            + "<rect x=\"6\" y=\"18\" fill=\"#000000\" width=\"20\" height=\"6\" />"
            + "<rect x=\"6\" y=\"26\" fill=\"#000000\" width=\"20\" height=\"6\" />"
            + "<rect x=\"6\" y=\"34\" fill=\"#000000\" width=\"20\" height=\"6\" />"
            + "</svg>";
         /**
          * Full: the top bar at y 10 to 16 ends 2 units below the interior ceiling at 8, matching
          * the 2-unit margin at the floor. So four bars with even gaps exactly fill the interior
          * height: 2 + 4×6 + 3×2 + 2 = 34 = 42 − 8.
          */
         public static final String LEVEL_4 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"32px\" height=\"46px\" viewBox=\"0 0 32 46\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M4,8 h7 V4 h10 v4 h7 V42 H4 V8 M0,4 V46 H32 V4 H25 V0 H7 V4 H0 l0,0 z\" />"
            + "<path fill=\"#FFFFFF\" d=\"M4,8 h7 V4 h10 v4 h7 V42 H4 V8\" />"
            + "<rect x=\"6\" y=\"10\" fill=\"#000000\" width=\"20\" height=\"6\" />"
            + "<rect x=\"6\" y=\"18\" fill=\"#000000\" width=\"20\" height=\"6\" />"
            + "<rect x=\"6\" y=\"26\" fill=\"#000000\" width=\"20\" height=\"6\" />"
            + "<rect x=\"6\" y=\"34\" fill=\"#000000\" width=\"20\" height=\"6\" />"
            + "</svg>";

         /**
          * Charging state: an empty body with a black six-point bolt drawn over the white interior
          * in place of bars. The bolt's vertices are (10,41), (26,21), (15,21), (19,8), (6,26) and
          * (16,26). The viewBox value here has a trailing space, as in LEVEL_0.
          */
         public static final String CHARGING = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"32px\" height=\"46px\" viewBox=\"0 0 32 46 \" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M4,8 h7 V4 h10 v4 h7 V42 H4 V8 M0,4 V46 H32 V4 H25 V0 H7 V4 H0 l0,0 z\"/>"
            + "<path fill=\"#FFFFFF\" d=\"M4,8 h7 V4 h10 v4 h7 V42 H4 V8 z\" />"
            + "<path fill=\"#000000\" d=\"M10,41 L26,21 h-11 L19,8 L6,26 h10 z\" />"
            + "</svg>";
      }

      /**
       * Up flipped vertically: the same 32 by 46 canvas, with the body outline from y 0 to 42 and
       * the terminal nub at the bottom (y 42 to 46). The interior spans y 4 to 38, and bars fill
       * downward from the top.
       */
      public static final class Down
      {
         /**
          * Same hole-and-fill outline as Up, except that the terminal notch is traced at y 38 to
          * 42 instead of 4 to 8.
          */
         public static final String LEVEL_0 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"32px\" height=\"46px\" viewBox=\"0 0 32 46\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M4,38 h7 v4 h10 v-4 h7 V4 H4 V38 M0,42 V0 h32 v42 h-7 v4 H7 v-4 H0 L0,42z\"/>"
            + "<path fill=\"#FFFFFF\" d=\"M4,38 h7 v4 h10 v-4 h7 V4 H4 V38 z\" />"
            + "</svg>";

         /**
          * First bar at y 6 to 12, 2 units below the interior ceiling at 4, at the end farthest
          * from the terminal.
          */
         public static final String LEVEL_1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"32px\" height=\"46px\" viewBox=\"0 0 32 46\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M4,38 h7 v4 h10 v-4 h7 V4 H4 V38 M0,42 V0 h32 v42 h-7 v4 H7 v-4 H0 L0,42z\"/>"
            + "<path fill=\"#FFFFFF\" d=\"M4,38 h7 v4 h10 v-4 h7 V4 H4 V38 z\" />"
            + "<rect x=\"6\" y=\"6\" fill=\"#000000\" width=\"20\" height=\"6\"/>"
            + "</svg>";

         /**
          * Second bar at y=14 (6 + 8). Bars are listed newest first, but since they never overlap,
          * the listing order does not change the picture.
          */
         public static final String LEVEL_2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"32px\" height=\"46px\" viewBox=\"0 0 32 46\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M4,38 h7 v4 h10 v-4 h7 V4 H4 V38 M0,42 V0 h32 v42 h-7 v4 H7 v-4 H0 L0,42z\"/>"
            + "<path fill=\"#FFFFFF\" d=\"M4,38 h7 v4 h10 v-4 h7 V4 H4 V38 z\" />"
            + "<rect x=\"6\" y=\"14\" fill=\"#000000\" width=\"20\" height=\"6\"/>"
            + "<rect x=\"6\" y=\"6\" fill=\"#000000\" width=\"20\" height=\"6\"/>"
            + "</svg>";

         /**
          * Third bar at y 22 to 28.
          */
         public static final String LEVEL_3 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"32px\" height=\"46px\" viewBox=\"0 0 32 46\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M4,38 h7 v4 h10 v-4 h7 V4 H4 V38 M0,42 V0 h32 v42 h-7 v4 H7 v-4 H0 L0,42z\"/>"
            + "<path fill=\"#FFFFFF\" d=\"M4,38 h7 v4 h10 v-4 h7 V4 H4 V38 z\" />"
            + "<rect x=\"6\" y=\"22\" fill=\"#000000\" width=\"20\" height=\"6\"/>"
            + "<rect x=\"6\" y=\"14\" fill=\"#000000\" width=\"20\" height=\"6\"/>"
            + "<rect x=\"6\" y=\"6\" fill=\"#000000\" width=\"20\" height=\"6\"/>"
            + "</svg>";

         /**
          * Full: the last bar at y 30 to 36 stops 2 units above the interior floor at 38,
          * mirroring Up's margins.
          */
         public static final String LEVEL_4 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"32px\" height=\"46px\" viewBox=\"0 0 32 46\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M4,38 h7 v4 h10 v-4 h7 V4 H4 V38 M0,42 V0 h32 v42 h-7 v4 H7 v-4 H0 L0,42z\"/>"
            + "<path fill=\"#FFFFFF\" d=\"M4,38 h7 v4 h10 v-4 h7 V4 H4 V38 z\" />"
            + "<rect x=\"6\" y=\"30\" fill=\"#000000\" width=\"20\" height=\"6\"/>"
            + "<rect x=\"6\" y=\"22\" fill=\"#000000\" width=\"20\" height=\"6\"/>"
            + "<rect x=\"6\" y=\"14\" fill=\"#000000\" width=\"20\" height=\"6\"/>"
            + "<rect x=\"6\" y=\"6\" fill=\"#000000\" width=\"20\" height=\"6\"/>"
            + "</svg>";

         /**
          * The bolt is Up's bolt rotated 180 degrees about (16,23). For example, (10,41) maps to
          * (32−10, 46−41) = (22,5), the first vertex here. To keep the two orientations in step,
          * apply the same rotation to any change.
          */
         public static final String CHARGING = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"32px\" height=\"46px\" viewBox=\"0 0 32 46\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M4,38 h7 v4 h10 v-4 h7 V4 H4 V38 M0,42 V0 h32 v42 h-7 v4 H7 v-4 H0 L0,42z\"/>"
            + "<path fill=\"#FFFFFF\" d=\"M4,38 h7 v4 h10 v-4 h7 V4 H4 V38 z\" />"
            + "<path fill=\"#000000\" d=\"M22,5 L6,25 h11 L13,38 L26,20 h-10 z\" />"
            + "</svg>";
      }

      /**
       * Landscape icons on a 46 by 32 canvas with the terminal nub on the right (x 42 to 46, y 7
       * to 25). The interior spans x 4 to 38 and y 4 to 28, and bars fill from the left as columns
       * 6 wide and 20 tall.
       */
      public static final class Right
      {
         /**
          * Empty landscape body: the outline hole plus the white fill, with no bars.
          */
         public static final String LEVEL_0 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"46px\" height=\"32px\" viewBox=\"0 0 46 32\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M38,4 v7 h4 v10 h-4 v7 H4 V4 H38 M42,0 H0 v32 h42 v-7 h4 V7 h-4 V0 L42,0z\"/>"
            + "<path fill=\"#FFFFFF\" d=\"M38,4 v7 h4 v10 h-4 v7 H4 V4 H38 z\" />"
            + "</svg>";

         /**
          * This outline splits v7 and its mirrored step into v3 v4 pairs; consecutive vertical
          * moves trace the same edge, so the outline is identical to LEVEL_0's. One bar sits at x
          * 6 to 12, 2 units from the interior's left wall at 4.
          */
         public static final String LEVEL_1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"46px\" height=\"32px\" viewBox=\"0 0 46 32\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M38,4 v3 v4 h4 v10 h-4 v4 v3 H4 V4 H38 M42,0 H0 v32 h42 v-7 h4 V7 h-4 V0 L42,0z\"/>"
            + "<path fill=\"#FFFFFF\" d=\"M38,4 v7 h4 v10 h-4 v7 H4 V4 H38 z\" />"
            + "<rect x=\"6\" y=\"6\" fill=\"#000000\" width=\"6\" height=\"20\"/>"
            + "</svg>";
         /**
          * Second bar at x=14, 8 units right of the first.
          */
         public static final String LEVEL_2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"46px\" height=\"32px\" viewBox=\"0 0 46 32\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M38,4 v7 h4 v10 h-4 v7 H4 V4 H38 M42,0 H0 v32 h42 v-7 h4 V7 h-4 V0 L42,0z\"/>"
            + "<path fill=\"#FFFFFF\" d=\"M38,4 v7 h4 v10 h-4 v7 H4 V4 H38 z\" />"
            + "<rect x=\"14\" y=\"6\" fill=\"#000000\" width=\"6\" height=\"20\"/>"
            + "<rect x=\"6\" y=\"6\" fill=\"#000000\" width=\"6\" height=\"20\"/>"
            + "</svg>";
         /**
          * Same outline written without spaces between commands, which SVG path syntax allows. The
          * third bar lands at x 22 to 28.
          */
         public static final String LEVEL_3 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"46px\" height=\"32px\" viewBox=\"0 0 46 32\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M38,4v3v4h4v10h-4v4v3H4V4H38 M42,0H0v32h42v-7h4V7h-4V0L42,0z\"/>"
            + "<path fill=\"#FFFFFF\" d=\"M38,4 v7 h4 v10 h-4 v7 H4 V4 H38 z\" />"
            + "<rect x=\"22\" y=\"6\" fill=\"#000000\" width=\"6\" height=\"20\"/>"
            + "<rect x=\"14\" y=\"6\" fill=\"#000000\" width=\"6\" height=\"20\"/>"
            + "<rect x=\"6\" y=\"6\" fill=\"#000000\" width=\"6\" height=\"20\"/>"
            + "</svg>";

         /**
          * Full: bars sit at x 6, 14, 22 and 30. The last ends at 36, 2 units short of the
          * interior's right wall at 38.
          */
         public static final String LEVEL_4 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"46px\" height=\"32px\" viewBox=\"0 0 46 32\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M38,4v3v4h4v10h-4v4v3H4V4H38 M42,0H0v32h42v-7h4V7h-4V0L42,0z\"/>"
            + "<path fill=\"#FFFFFF\" d=\"M38,4 v7 h4 v10 h-4 v7 H4 V4 H38 z\" />"
            + "<rect x=\"30\" y=\"6\" fill=\"#000000\" width=\"6\" height=\"20\"/>"
            + "<rect x=\"22\" y=\"6\" fill=\"#000000\" width=\"6\" height=\"20\"/>"
            + "<rect x=\"14\" y=\"6\" fill=\"#000000\" width=\"6\" height=\"20\"/>"
            + "<rect x=\"6\" y=\"6\" fill=\"#000000\" width=\"6\" height=\"20\"/>"
            + "</svg>";

         /**
          * Bolt with vertices (5,10), (25,26), (25,15), (38,19), (20,6) and (20,16), drawn over
          * the empty body.
          */
         public static final String CHARGING = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"46px\" height=\"32px\" viewBox=\"0 0 46 32\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M38,4 v7 h4 v10 h-4 v7 H4 V4 H38 M42,0 H0 v32 h42 v-7 h4 V7 h-4 V0 L42,0z\"/>"
            + "<path fill=\"#FFFFFF\" d=\"M38,4 v7 h4 v10 h-4 v7 H4 V4 H38 z\" />"
            + "<path fill=\"#000000\" d=\"M5,10 L25,26 v-11 L38,19 L20,6 v10 z\" />"
            + "</svg>";
      }

      /**
       * Right mirrored horizontally: the terminal nub sits at x 0 to 4 and the body runs from x 4
       * to 46, with an interior of x 8 to 42. Bars fill from the right edge toward the terminal.
       */
      public static final class Left
      {
         /**
          * The path starts with a lowercase m. SVG treats a relative moveto at the very start of a
          * path as absolute, so this traces the same outline as the M8,4 used by the other Left
          * icons.
          */
         public static final String LEVEL_0 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"46px\" height=\"32px\" viewBox=\"0 0 46 32\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"m8,4 v7 H4 v10 h4 v7 H42 V4 H8 M4,0 H46 V32 H4 V25 H0 V7 H4 V0 l0,0 z\"/>"
            + "<path fill=\"#FFFFFF\" d=\"m8,4 v7 H4 v10 h4 v7 H42 V4 H8 z\" />"
            + "</svg>";

         /**
          * First bar at x 34 to 40, 2 units inside the interior's right wall at 42. Its colour
          * comes from a style property rather than a fill attribute; either way it is painted
          * black.
          */
         public static final String LEVEL_1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"46px\" height=\"32px\" viewBox=\"0 0 46 32\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M8,4 v7 H4 v10 h4 v7 H42 V4 H8 M4,0 H46 V32 H4 V25 H0 V7 H4 V0 l0,0 z\" />"
            + "<path fill=\"#FFFFFF\" d=\"M8,4 v7 H4 v10 h4 v7 H42 V4 H8 z\" />"
            + "<rect x=\"34\" y=\"6\" style=\"fill:#000000\" width=\"6\" height=\"20\" />"
            + "</svg>";

         /**
          * Second bar at x=26, 8 units left of the first.
          */
         public static final String LEVEL_2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"46px\" height=\"32px\" viewBox=\"0 0 46 32\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M8,4 v7 H4 v10 h4 v7 H42 V4 H8 M4,0 H46 V32 H4 V25 H0 V7 H4 V0 l0,0 z\" />"
            + "<path fill=\"#FFFFFF\" d=\"M8,4 v7 H4 v10 h4 v7 H42 V4 H8\" />"
            + "<rect x=\"26\" y=\"6\" fill=\"#000000\" width=\"6\" height=\"20\" />"
            + "<rect x=\"34\" y=\"6\" fill=\"#000000\" width=\"6\" height=\"20\" />"
            + "</svg>";

         /**
          * Third bar at x 18 to 24.
          */
         public static final String LEVEL_3 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"46px\" height=\"32px\" viewBox=\"0 0 46 32\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M8,4 v7 H4 v10 h4 v7 H42 V4 H8 M4,0 H46 V32 H4 V25 H0 V7 H4 V0 l0,0 z\" />"
            + "<path fill=\"#FFFFFF\" d=\"M8,4 v7 H4 v10 h4 v7 H42 V4 H8\" />"
            + "<rect x=\"18\" y=\"6\" fill=\"#000000\" width=\"6\" height=\"20\" />"
            + "<rect x=\"26\" y=\"6\" fill=\"#000000\" width=\"6\" height=\"20\" />"
            + "<rect x=\"34\" y=\"6\" fill=\"#000000\" width=\"6\" height=\"20\" />"
            + "</svg>";

         /**
          * Full: the leftmost bar at x 10 to 16 sits 2 units right of the interior's left wall at
          * 8.
          */
         public static final String LEVEL_4 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"46px\" height=\"32px\" viewBox=\"0 0 46 32\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M8,4 v7 H4 v10 h4 v7 H42 V4 H8 M4,0 H46 V32 H4 V25 H0 V7 H4 V0 l0,0 z\" />"
            + "<path fill=\"#FFFFFF\" d=\"M8,4 v7 H4 v10 h4 v7 H42 V4 H8\" />"
            + "<rect x=\"10\" y=\"6\" fill=\"#000000\" width=\"6\" height=\"20\" />"
            + "<rect x=\"18\" y=\"6\" fill=\"#000000\" width=\"6\" height=\"20\" />"
            + "<rect x=\"26\" y=\"6\" fill=\"#000000\" width=\"6\" height=\"20\" />"
            + "<rect x=\"34\" y=\"6\" fill=\"#000000\" width=\"6\" height=\"20\" />"
            + "</svg>";

         /**
          * Right's bolt rotated 180 degrees about (23,16). For example, (5,10) maps to (46−5,
          * 32−10) = (41,22), the first vertex here.
          */
         public static final String CHARGING = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<svg version=\"1.2\" baseProfile=\"tiny\"\t xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\"\t x=\"0px\" y=\"0px\" width=\"46px\" height=\"32px\" viewBox=\"0 0 46 32\" overflow=\"visible\" xml:space=\"preserve\">"
            + "<defs></defs>"
            + "<path fill=\"#000000\" d=\"M8,4 v7 H4 v10 h4 v7 H42 V4 H8 M4,0 H46 V32 H4 V25 H0 V7 H4 V0 l0,0 z\"/>"
            + "<path fill=\"#FFFFFF\" d=\"M8,4 v7 H4 v10 h4 v7 H42 V4 H8 z\" />"
            + "<path fill=\"#000000\" d=\"M41,22 L21,6 v11 L8,13 L26,26 v-10 z\" />"
            + "</svg>";
      }
   }

   /**
    * Mirrors Battery's nesting: four direction classes, each declaring the same member names
    * LEVEL_0 to LEVEL_4 and CHARGING.
    */
   public static final class Signal
   {
      public static final class Right
      {
         public static final String LEVEL_0 = "";
         public static final String LEVEL_1 = "";
         public static final String LEVEL_2 = "";
         public static final String LEVEL_3 = "";
         public static final String LEVEL_4 = "";

         public static final String CHARGING = "";
      }

      public static final class Left
      {
         public static final String LEVEL_0 = "";
         public static final String LEVEL_1 = "";
         public static final String LEVEL_2 = "";
         public static final String LEVEL_3 = "";
         public static final String LEVEL_4 = "";

         public static final String CHARGING = "";
      }

      public static final class Up
      {
         public static final String LEVEL_0 = "";
         public static final String LEVEL_1 = "";
         public static final String LEVEL_2 = "";
         public static final String LEVEL_3 = "";
         public static final String LEVEL_4 = "";

         public static final String CHARGING = "";
      }

      public static final class Down
      {
         public static final String LEVEL_0 = "";
         public static final String LEVEL_1 = "";
         public static final String LEVEL_2 = "";
         public static final String LEVEL_3 = "";
         public static final String LEVEL_4 = "";

         public static final String CHARGING = "";
      }
   }
}
