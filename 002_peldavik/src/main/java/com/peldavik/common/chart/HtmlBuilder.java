/*
 * Static helpers that append HTML to a caller's StringBuilder. Nothing is escaped, so callers must
 * pass text and attributes ready to insert. A page is built by calling them in document order:
 * beginDocument, writeTitle, beginBody, then sections, divs, tables and rows, then closeBody and
 * closeDocument. The caller must pair open and close calls, since no state tracks nesting.
 */
package com.peldavik.common.chart;

/**
 * Writes the HTML elements of a report page. Attributes are passed as written, e.g.
 * "class=\"col\""; null writes the bare tag.
 */
public final class HtmlBuilder {
   /**
    * Head content written by beginDocument: character set, viewport, the style sheets and chart
    * script the page loads, and inline styles for the report classes used by the other helpers.
    */
   private static final String HEAD =
         "<meta charset=\"utf-8\">\n"
         + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
         + "<link rel=\"stylesheet\" href=\"https://cdn.jsdelivr.net/npm/bootstrap@5.3.3/dist/css/bootstrap.min.css\">\n"
         + "<link rel=\"stylesheet\" href=\"https://cdn.jsdelivr.net/npm/@fortawesome/fontawesome-free@6.5.2/css/all.min.css\">\n"
         + "<script src=\"https://cdn.jsdelivr.net/npm/echarts@5.5.0/dist/echarts.min.js\"></script>\n"
         + "<style>body{font-family:sans-serif}.report-content{padding:16px 32px}"
         + ".report-table th{padding-right:24px;font-weight:normal;color:#555}"
         + ".anchordiv{display:flex;align-items:center}.anchordiv .hide{visibility:hidden}"
         + ".anchordiv:hover .hide{visibility:visible}.histogram_totals{padding-top:8px}"
         + ".spacer{height:24px}</style>\n";

   private HtmlBuilder() {
   }

   /**
    * A null or empty attributes string gives a bare tag such as "<div>". Otherwise one space
    * separates tag and attributes, for example "<div class=\"col\">".
    */
   private static void open(StringBuilder sb, String tag, String attributes) {
      sb.append('<').append(tag);
      if (attributes != null && !attributes.isEmpty()) {
         sb.append(' ').append(attributes);
      }
      sb.append(">\n");
   }

   public static void beginDocument(StringBuilder sb) {
      // Leaves the head open so that writeTitle can add the title before beginBody closes it.
      sb.append("<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n").append(HEAD);
   }

   public static void writeTitle(StringBuilder sb, String title) {
      sb.append("<title>").append(title).append("</title>\n");
   }

   public static void beginBody(StringBuilder sb) {
      // Closes the head opened by beginDocument and opens the body; it must come after writeTitle.
      sb.append("</head>\n<body>\n");
   }

   public static void closeBody(StringBuilder sb) {
      sb.append("</body>\n");
   }

   public static void closeDocument(StringBuilder sb) {
      sb.append("</html>\n");
   }

   public static void openSection(StringBuilder sb) {
      open(sb, "section", null);
   }

   public static void writeHeading(StringBuilder sb, String heading) {
      sb.append("<h1>").append(heading).append("</h1>\n");
   }

   public static void openDiv(StringBuilder sb, String attributes) {
      open(sb, "div", attributes);
   }

   public static void closeDiv(StringBuilder sb) {
      sb.append("</div>\n");
   }
   public static void openTextBlock(StringBuilder sb, String attributes) {
      open(sb, "p", attributes);
   }

   public static void closeTextBlock(StringBuilder sb) {
      sb.append("</p>\n");
   }

   public static void openTable(StringBuilder sb, String attributes) {
      open(sb, "table", attributes);
   }

   public static void closeTable(StringBuilder sb) {
      sb.append("</table>\n");
   }

   /** One table row: the label, then the value. Both are written as given (already escaped). */
   public static void writeRow(StringBuilder sb, String label, String value) {
      // The label goes in a header cell and the value in a data cell of one row. Call it between
      // openTable and closeTable.
      sb.append("<tr><th>").append(label).append("</th><td>").append(value).append("</td></tr>\n");
   }

   public static void addSpacer(StringBuilder sb) {
      // Its height comes from the spacer class defined in HEAD, so it has no size without that
      // style.
      sb.append("<div class=\"spacer\"></div>\n");
   }

   /**
    * Appends the parts in order with no separators; StringBuilder writes a null part as "null".
    */
   public static void appendAll(StringBuilder sb, String... parts) {
      for (String part : parts) {
         sb.append(part);
      }
   }
}
