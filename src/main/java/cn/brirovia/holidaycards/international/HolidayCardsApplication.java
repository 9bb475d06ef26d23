/*
 * Holds app-wide state for the card editor, together with fixed layout data for each card
 * template. A cursor, position, selects one of two holiday types in typeId. getNextType and
 * getPreType move that cursor with wraparound. getType, getTemplate and getSrcText all read
 * whichever type it currently points at. A template drawable id taken from getTemplate's array is
 * then the key for getPicRect and getTextRect, which return that template's photo and text
 * regions. The edited flag and the state list are shared mutable state that any code holding the
 * Application can read or change.
 */
package cn.brirovia.holidaycards.international;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

public class HolidayCardsApplication extends Application {
    /**
     * Index into typeId. It starts at 1, so getType yields the newyear drawable rather than
     * christmas until a next or previous call moves the cursor.
     */
    private int position = 1 ;
    /**
     * getStateList hands out this same list object, so changes a caller makes are seen by every
     * later caller. Nothing in this class clears the list.
     */
    private ArrayList <State> stateList = new ArrayList <State>() ;
    /**
     * Changed only through setEdited; the class never flips it on its own.
     */
    private boolean isEdited = false ;
    /**
     * Order matters here: position indexes this array, and the switches in getTemplate and
     * getSrcText map each entry to its templates and greeting.
     */
    private static final int[] typeId = {R.drawable.christmas,R.drawable.newyear };

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    public void setEdited(boolean isEdited) {
        this.isEdited = isEdited;
    }
    
    public boolean isEdited() {
        return isEdited;
    }
    
    public ArrayList <State> getStateList(){
        return stateList ;
    }
    
    public int getType(){
        return typeId[position] ;
    }
    
    /**
     * Increments, then wraps. With two types, position 1 becomes 2, which is not below the length,
     * so it resets to 0 and christmas is returned. Calling again gives 1 and newyear.
     */
    public int getNextType(){
        ++position ;
        
        if(position >= typeId.length)
            position = 0 ;
        
        return typeId[position] ;
    }
    
    /**
     * Mirror of getNextType. From 0 the decrement gives -1, which wraps to the last index, 1, and
     * returns newyear.
     */
    public int getPreType(){
        --position ;
        
        if(position < 0)
            position = typeId.length - 1 ;
        
        return typeId[position] ;
    }
    /**
     * Builds a fresh array on every call, so callers may keep or alter it. Christmas has twelve
     * templates and newyear has ten. These ids are the only keys that getPicRect and getTextRect
     * recognise.
     */
    public int[] getTemplate(){
        switch (typeId[position]) {
            case R.drawable.christmas:
                return new int[]{R.drawable.christmas01,R.drawable.christmas02,R.drawable.christmas03,R.drawable.christmas04,
                        R.drawable.christmas05,R.drawable.christmas06,R.drawable.christmas07,R.drawable.christmas08,
                        R.drawable.christmas09,R.drawable.christmas10,R.drawable.christmas11,R.drawable.christmas12} ;
            case R.drawable.newyear:
                return new int[]{R.drawable.newyear01,R.drawable.newyear02,R.drawable.newyear03,R.drawable.newyear04,
                        R.drawable.newyear05,R.drawable.newyear06,R.drawable.newyear07,R.drawable.newyear08,
                        R.drawable.newyear09,R.drawable.newyear10} ;
        }
        
        // Reached only if typeId gains an entry that has no matching case here.
        throw new NullPointerException() ;
    }
    
    /**
     * Greeting text for the current type, chosen again on each call so that it follows the cursor
     * after getNextType or getPreType.
     */
    public String getSrcText(){
        String src = "" ;
        
            switch (typeId[position]) {      
                case R.drawable.christmas:
                    src = "Merry Christmas!" ;           
                    break;   
                case R.drawable.newyear:
                    src = "Best wishes to you!" ;           
                    break;
            }
        
        // For a type outside the switch, the initial value is returned unchanged.
        return src ;  
    }
    
    /**
     * The numbers are the photo area on the template with this drawable id, in the order
     * PictureRect's constructor takes them. Any id not listed throws NullPointerException.
     */
    public PictureRect getPicRect(int templateId) {
        // Each case builds a new PictureRect, so every call gives the caller an independent
        // object.
        switch (templateId) {
            case R.drawable.christmas01:
                return new PictureRect(348, 136,340,252);
            case R.drawable.christmas02:
                return new PictureRect(40, 293,390,388);
            case R.drawable.christmas03:
                return new PictureRect(24, 210, 438, 312);
            case R.drawable.christmas04:
                return new PictureRect(393, 59, 364, 404);
            case R.drawable.christmas05:
                return new PictureRect(35, 48, 410, 249);
            case R.drawable.christmas06:
                return new PictureRect(41, 240, 393, 297);
            case R.drawable.christmas07:
                return new PictureRect(112, 73,376, 234);
            case R.drawable.christmas08:
                return new PictureRect(62, 156, 353, 215);
            case R.drawable.christmas09:
                return new PictureRect(160, 24, 360, 294);
            case R.drawable.christmas10:
                return new PictureRect(399, 67,294, 309);
            case R.drawable.christmas11:
                return new PictureRect(316, 43, 369, 246);
            case R.drawable.christmas12:
                return new PictureRect(76, 219, 331, 248);
            case R.drawable.newyear01:
                return new PictureRect(7, 129, 465, 247);
            case R.drawable.newyear02:
                return new PictureRect(53, 126, 376, 238);         
            case R.drawable.newyear03:
                return new PictureRect(319, 56, 380, 358);
            case R.drawable.newyear04:
                return new PictureRect(5, 165, 282, 282);
            case R.drawable.newyear05:
                return new PictureRect(11, 89, 388, 296);
            case R.drawable.newyear06:
                return new PictureRect(9, 59, 399, 354);       
            case R.drawable.newyear07:
                return new PictureRect(53, 81, 374, 293);        
            case R.drawable.newyear08:
                return new PictureRect(35, 93, 413, 273);
            case R.drawable.newyear09:
                return new PictureRect(48, 71, 384, 260);
            case R.drawable.newyear10:
                return new PictureRect(6, 28, 394, 403);
        }
        
        throw new NullPointerException() ;
    }
    
    public TextRect[] getTextRect(int templateId) {
        // The application context is passed to every TextRect built below.
        Context tmpContext = getApplicationContext() ;
        // Stays null for any id missing from the switch. Unlike getPicRect, this method therefore
        // returns null instead of throwing, and callers must check for it.
        TextRect[] text = null ;
        switch (templateId) {
            case R.drawable.christmas01:
                // Every listed template has exactly one text region. The array form lets a
                // template carry more than one.
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,71, 199, 252, 154) ;
                break;
            case R.drawable.christmas02:
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,41, 90, 399, 194) ;
                break;
            case R.drawable.christmas03:
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,18, 545, 450, 153) ;
                break;
            case R.drawable.christmas04:
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,32, 55, 320, 187) ;
                break;
            case R.drawable.christmas05:
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,155, 313, 291, 222) ;
                break;
            case R.drawable.christmas06:
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,26, 550, 432, 127) ;
                break;
            case R.drawable.christmas07:
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,116, 318, 367, 147) ;
                break;
            case R.drawable.christmas08:
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,55, 385, 374, 120) ;
                break;
            case R.drawable.christmas09:
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,33, 339, 651, 127) ;
                break;
            case R.drawable.christmas10:
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,222, 44, 172, 380) ;
                break;
            case R.drawable.christmas11:
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,25, 371, 666, 102) ;
                break;
            case R.drawable.christmas12:
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,22, 558, 439, 144) ;
                break;
            case R.drawable.newyear01:
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,23, 383, 435, 140) ;
                break;
            case R.drawable.newyear02:
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,0, 621, 480, 94) ;
                break;
            case R.drawable.newyear03:
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,26, 273, 286, 183) ;
                break;
            case R.drawable.newyear04:
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,323, 310, 385, 153) ;
                break;
            case R.drawable.newyear05:
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,401, 283, 309, 186) ;
                break;
            case R.drawable.newyear06:
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,441, 172, 264, 290) ;
                break;
            case R.drawable.newyear07:
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,0, 608, 480, 107) ;
                break;
            case R.drawable.newyear08:
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,7, 551, 467, 156) ;
                break;
            case R.drawable.newyear09:
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,50, 464, 379, 133) ;
                break;
            case R.drawable.newyear10:
                text = new TextRect[1] ;
                text[0] = new TextRect(tmpContext,412, 227, 298, 178) ;
                break;
 
        }
        
        // A new array on each call, either one element long or null.
        return text ;
    }
    
}
