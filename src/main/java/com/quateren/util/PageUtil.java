/*
 * Builds the HTML for a paging bar and resolves localized strings from separated resource keys.
 * WritePageNumbers picks a window of up to 20 page numbers around the current page, then writes
 * previous, numbered and next links through getNextPageLink, followed by a summary of the total
 * records and the record range shown. Links either call a script function or point to nextPage
 * with the query string and a pageNumber parameter. getLocalizedString swaps each separated token
 * for its bundle text.
 */
package com.quateren.util;

import org.apache.commons.lang.StringEscapeUtils;

import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * 
 * Page numbering utility
 *
 */

public class PageUtil {
   // write the page direction
   public static final String WritePageNumbers(String nextPage, int pageNum, int totalPages, int totalRecords, int startRecordNumber, int numRecordsFetched,boolean useJavascript, String QString,String prev,String next,String ret,String disp){



      //compute the pages to display - from start,startPageNumber to endPageNumber
      int   numPages      = 20;
      // The window spans numPages pages, with the current page just before its middle: pageNum=30
      // gives 21..40.
      int   startPageNumber = pageNum-numPages/2+1;
      int   endPageNumber   = pageNum+numPages/2;

      // If every page fits in the window, all of them are shown, for example 1..12 when
      // totalPages=12.
      if (numPages >= totalPages)
      {
      startPageNumber = 1;
      endPageNumber   = totalPages;
      } else if (startPageNumber < 1)
      {
      // Near the start the window is pinned to page 1: pageNum=5 first gives -4..15, which becomes
      // 1..20.
      startPageNumber = 1;
      endPageNumber   = numPages;
      } else if (endPageNumber >= totalPages
      )
      {
      // Pinned to the last page. For example, totalPages=50 and pageNum=45 give pages 31..50.
      endPageNumber   = totalPages;
      startPageNumber = endPageNumber - numPages + 1;
      }




      StringBuffer buf = new StringBuffer();

      buf.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\"  width=\"95%\" align=center><tr><td  align=\"left\">");

      //prev page link
      String link = nextPage + "?"+ QString + "&pageNumber=";

      // A previous link appears unless the current page is the first in the window; it targets
      // pageNum-1.
      if (pageNum != startPageNumber){
      buf.append("<font size=\"1\" face=\"arial, helevetica, sans-serif\">&nbsp;");
      int   prevPageNumber  = pageNum-1;
      buf.append(getNextPageLink(link, prevPageNumber,useJavascript));
      buf.append("<b>[ &lt;&lt;"+prev+" ]"+"</b>");
      buf.append("</a>");
      buf.append("&nbsp;</font>");
   }

      // page numbering
      for (int i = startPageNumber; i <= endPageNumber; i++) {
      buf.append("<font size=\"1\" face=\"arial, helevetica, sans-serif\">&nbsp;");
      // The current page is printed bold without a link.
      if (pageNum == i) {
      buf.append("<b>"+i+"</b>");
   } else {
   // next page link
      buf.append(getNextPageLink(link, i,useJavascript));
      buf.append("<b>"+i+"</b>");
      buf.append("</a>");
   }
   buf.append("&nbsp;</font>");
   }

   // next page link
   if (pageNum != endPageNumber)
   {
      // A next link appears unless the current page is the last in the window; it targets
      // pageNum+1.
      buf.append("<font size=\"1\" face=\"arial, helevetica, sans-serif\">&nbsp;");
      int   nextPageNumber  = pageNum+1;
      buf.append(getNextPageLink(link, nextPageNumber,useJavascript));
      buf.append("<b>[ "+next+"&gt;&gt; ]"+"</b>");
      buf.append("</a>");
      buf.append("&nbsp;</font>");
   }

   // write no records fetched etc
   //
   buf.append("</td><td align=\"right\" nowrap><font size=\"2\" face=\"arial, helevetica, sans-serif\">");


   // ret and disp are caller-supplied labels placed before the total and before the range.
   buf.append(ret);


   buf.append("<font color=\"red\">"+totalRecords+"</font>");
   buf.append("&nbsp;&nbsp;"+disp);
   // The last record shown is start+fetched-1: start 21 with 10 fetched prints 21 - 30.
   buf.append("<font color=\"red\">"+startRecordNumber+" - "+(startRecordNumber+numRecordsFetched-1)+"</font>&nbsp;</td></tr></table>");

      // return the page directory
      return buf.toString();

}
   /**
    * Returns only the opening anchor tag; each caller appends the label and the closing tag.
    */
   private static String getNextPageLink(String link, int pageNumber, boolean useJavascript)
   {
      if(useJavascript == true)
      {
      // Calls a script function named nextPage with the page number instead of navigating.
      return "<a href='#' onClick='nextPage("+pageNumber+");'>";
   }
   else    {
      // The whole URL is HTML-escaped, so each & in the query becomes &amp; inside the attribute.
      return "<a href=\"" + StringEscapeUtils.escapeHtml(link + pageNumber) + "\">";

   }


}

/**
 * Each token of value is looked up as a key in staticRes and rejoined with dataSeparator. A token
 * whose lookup throws, including when the key is missing or staticRes is null, is kept as written.
 * A null value gives "".
 */
public static String getLocalizedString(String value, ResourceBundle staticRes, String dataSeparator) {
   String strValue = "";
      
      if(value == null)
         return strValue;
      
      String strIndividualValue = "";
      
      // StringTokenizer treats every character of dataSeparator as a delimiter and skips empty
      // tokens, so "a,,b" yields two tokens.
      StringTokenizer strTok = new StringTokenizer(value, dataSeparator);
      while(strTok.hasMoreTokens()) {
                
         strIndividualValue = strTok.nextToken();
         try
         {
            strIndividualValue = staticRes.getString(strIndividualValue);
         }
         catch (Exception e) {} //Ignore
                
         strValue = strValue + strIndividualValue + dataSeparator;
      }
      // Drops one trailing character, which removes the whole separator when it is a single
      // character: "A,B," becomes "A,B".
      strValue = strValue.equals("")?strValue:strValue.substring(0, strValue.length()-1);
      return strValue;
}


}
