/*
 * Builds styled text for display. Null strings become empty strings, and a SpannableString gets
 * two kinds of styling: the first occurrence of one substring is coloured black, and the last
 * occurrence of another is made smaller, gray and set in a light font. Both methods are static and
 * keep no state, and generateSpannableString passes all three inputs through refineString before
 * searching.
 */
package sg.peltetia.soshiok_android.utility;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

public class TextRefineUtil {
	
	
	/**
	 * Returns the input unchanged, or an empty string for null, so callers can use indexOf and
	 * length without null checks.
	 */
	public static String refineString(String announce)
    {
        String newString = announce;
        if (announce == null)
        {
            newString = "";
        }
        return newString;
    }
	
	 public static SpannableString generateSpannableString(Context context, String string, String subString1, String subString2)
     {
         SpannableString styledString;

         // create new string         
         if (string == null)
         {
             styledString = new SpannableString("");
             return styledString;
         }
         else
         {
             string = refineString(string);
             subString1 = refineString(subString1);
             subString2 = refineString(subString2);
             styledString = new SpannableString(string);
         }

         // get indices       
         int boldStartIndex = string.indexOf(subString1);         
         // If subString1 is not found, the method returns here, so subString2 gets no styling even
         // when it occurs. A null subString1 has become "", which indexOf finds at 0, so it yields
         // a zero-length span.
         if (boldStartIndex == -1)
         {
             return styledString;
         }

         int boldEndIndex = boldStartIndex + subString1.length();

         // color the bold substring
         styledString.setSpan(new ForegroundColorSpan(Color.BLACK), boldStartIndex, boldEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         	
         // get indices
         int normalStartIndex = string.lastIndexOf(subString2);
         if (normalStartIndex == -1)
         {
             return styledString;
         }
         
         // Example: in "Chicken Rice by Ah Seng" with subString2 "by Ah Seng", lastIndexOf gives
         // 13 and the end is 23, while subString1 "Chicken Rice" spans 0 to 12.
         int normalEndIndex = normalStartIndex + subString2.length();
         styledString.setSpan(new StyleSpan(Typeface.NORMAL), normalStartIndex, normalEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         styledString.setSpan(new ForegroundColorSpan(Color.GRAY), normalStartIndex, normalEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         styledString.setSpan(new RelativeSizeSpan(0.8f), normalStartIndex, normalEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);		
         // The light font is loaded through FontUtility with the given context, which is the only
         // use of context in this method.
         styledString.setSpan(new SoshiokTypeSpan(FontUtility.get(context, "Oswald-Light.ttf")),normalStartIndex, normalEndIndex,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
         return styledString;
     }

}
