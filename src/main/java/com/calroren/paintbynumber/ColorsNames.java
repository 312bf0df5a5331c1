/*
 * Turns packed RGB triplets into readable color names by matching each one to the nearest entry of
 * a chosen palette. The constructor fills mColors from one of five palette sets, and the RAL set
 * is filled through addColor. Each Color entry computes its Lab coordinates and its Pantone label
 * when it is built. getColorsNames widens the palette with lighter tints of each entry. It
 * compares colors by distance in Lab space and formats the winning entry through getFullName.
 */
package com.calroren.paintbynumber;

import android.app.Activity;

import java.util.ArrayList;

public class ColorsNames {

    /**
     * Inner class, so every entry reaches the outer mActivity to resolve string resources and
     * Pantone labels. That means the outer field must be set before any entry is built.
     */
    public class Color {
        private String mPanton="??????";
        private String mName;
        int mr;
        int mg;
        int mb;
        int mRalIndex=0;

        public Color(String name,int r,int g,int b  ) {
            mName = name;
            mr = r;
            mg = g;
            mb = b;
            tolab(mr,mg,mb, mLab);
            // Both constructors compute the Lab values and the Pantone label once, so lookups
            // later only read stored fields. mLab is already allocated at this point, because
            // field initializers run before the constructor body.
            mPanton = PantoneColors.getPantonFHI(mActivity ,mr, mg, mb);
        }

        /**
         * RalIndex is stored only for display; the RAL label shows it, and the palettes other than
         * RAL pass 0.
         */
        public Color(int idString,int RalIndex,int r,int g,int b  ) {
            mName = mActivity.getString(idString);
            mRalIndex = RalIndex;
            mr = r;
            mg = g;
            mb = b;
            tolab(mr,mg,mb, mLab);
            mPanton = PantoneColors.getPantonFHI(mActivity ,mr, mg, mb);
        }

        /**
         * Builds the label as the name, then on a second line the code in the requested scheme. A
         * scheme outside the switch falls back to the bare name.
         */
        public String getFullName(Document.COLOR_CODES colorCodes) {
            switch (colorCodes){
                case NONE:
                    return mName ;
                case RAL:
                    return mName +"\nRAL "+ Integer.toString(mRalIndex) ;
                case RGB:
                    return mName +"\nRGB"+ Integer.toString(mr) + "," + Integer.toString(mg) + "," + Integer.toString(mb) ;
                case HEX:
                    // Packs the channels into one 24-bit value, for example 237,129,26 gives
                    // 0xED811A, printed as #ed811a.
                    int val = mr << 16 | mg << 8 | mb;
                    String hexColor = String.format("#%06x", val);
                    return mName +"\n"+ hexColor;
                case PANTON_FHI:
                    return mName +"\n"+ mPanton;
            }
            return mName;
        }

        /**
         * Scaled Lab triple (L, a, b) filled by tolab; getColorsNames measures distances against
         * it.
         */
        int[] mLab = new int[3];
    }

    Activity mActivity;
    ArrayList<Color> mColors;

    public ColorsNames(Activity act,COLORS_SET colors_set) {
        mActivity = act;

        mColors = new ArrayList<>();

        // A set with no case leaves mColors empty.
        switch (colors_set){
            case COLORS_1:
                init_1();
                break;
            case COLORS_12:
                init_12();
                break;
            case COLORS_24:
                init_24();
                break;
            case COLORS_48:
                init_48();
                break;
            case COLORS_RAL:
                init_RAL(act);
                break;
        }
    }

    private void init_1() {

        mColors.add( new Color(R.string.White, 0, 253, 253, 253));
        mColors.add( new Color(R.string.Black,0, 0, 0, 0));
    }

    private void init_24() {

        mColors.add( new Color(R.string.White, 0, 255, 255, 255));
        mColors.add( new Color(R.string.Light_Blue, 0, 102, 153, 204));
        mColors.add( new Color(R.string.Light_Yellow, 0, 228, 243, 55));
        mColors.add( new Color(R.string.Dark_Blue, 0, 72, 71, 150));
        mColors.add( new Color(R.string.Orange, 0, 237, 129, 26));
        mColors.add( new Color(R.string.Light_Green, 0, 94, 200, 89));
        mColors.add( new Color(R.string.Cherry_Red, 0, 240, 33, 10));
        mColors.add( new Color(R.string.Dark_Green, 0, 0, 115, 72));
        mColors.add( new Color(R.string.Cyclamen, 0, 169, 93, 181));
        mColors.add( new Color(R.string.Medium_Brown, 0, 139, 85, 0));
        mColors.add( new Color(R.string.Pink, 0, 241, 172, 130));
        mColors.add( new Color(R.string.Black, 0, 0, 0, 0));
        mColors.add( new Color(R.string.Dark_Yellow, 0, 228, 230, 0));
        mColors.add( new Color(R.string.Turquoise, 0, 56, 171, 158));
        mColors.add( new Color(R.string.Vermilion, 0, 238, 113, 37));
        mColors.add( new Color(R.string.Emerald_Green, 0, 28, 170, 123));
        mColors.add( new Color(R.string.Carmine, 0, 242, 37, 63));
        mColors.add( new Color(R.string.Light_Brown, 0, 79, 135, 48));
        mColors.add( new Color(R.string.Pink, 0, 247, 130, 195));
        mColors.add( new Color(R.string.Dark_Brown, 0, 87, 24, 19));
        mColors.add( new Color(R.string.Violet, 0, 81, 11, 149));
        mColors.add( new Color(R.string.Sky_Blue, 0, 123, 198, 222));
        mColors.add( new Color(R.string.Ultramarine, 0, 79, 49, 157));

    }

    private void init_12() {


        mColors.add( new Color(R.string.White, 0, 253, 253, 253));
        mColors.add( new Color(R.string.Black, 0, 0, 0, 0));
        mColors.add( new Color(R.string.Yellow, 0, 251, 247, 9));
        mColors.add( new Color(R.string.Orange, 0, 255, 94, 0));
        mColors.add( new Color(R.string.Red, 0, 212, 1, 57));
        mColors.add( new Color(R.string.Carmine, 0, 196, 59, 142));
        mColors.add( new Color(R.string.Blue, 0, 30, 17, 123));
        mColors.add( new Color(R.string.Light_blue, 0, 0, 160, 232));
        mColors.add( new Color(R.string.Light_green, 0, 0, 189, 39));
        mColors.add( new Color(R.string.Dark_green, 0, 0, 88, 74));
        mColors.add( new Color(R.string.Ochre, 0, 201, 159, 5));
        mColors.add( new Color(R.string.Sienna, 0, 177, 68, 30));


    }

    private void init_48() {
        // Replaces the list the constructor just created, so the list starts empty either way.
        mColors = new ArrayList<>();

        mColors.add( new Color(R.string.Indigo_Blue, 0,0, 46, 100));
        mColors.add( new Color(R.string.True_Blue, 0,0, 138, 212));
        mColors.add( new Color(R.string.Light_Blue, 0,43, 167, 227));
        mColors.add( new Color(R.string.Dark_Green, 0,0, 91, 53));
        mColors.add( new Color(R.string.Grass_Green, 0,0, 148, 58));
        mColors.add( new Color(R.string.True_Green, 0,19, 142, 84));
        mColors.add( new Color(R.string.Apple_Green, 0,113, 178, 71));
        mColors.add( new Color(R.string.Canary_Yellow, 0,113, 178, 71));
        mColors.add( new Color(R.string.Orange, 0,241, 91, 20));
        mColors.add( new Color(R.string.Scarlet_Lake, 0,223, 9, 26));
        mColors.add( new Color(R.string.Crimson_Red, 0,190, 9, 15));
        mColors.add( new Color(R.string.Pink, 0,240, 108, 142));
        mColors.add( new Color(R.string.Violet, 0,46, 39, 96));
        mColors.add( new Color(R.string.Violet_Blue, 0,0, 26, 89));
        mColors.add( new Color(R.string.Black, 0,5,1,2));
        mColors.add( new Color(R.string.Tuscan_Red, 0,80, 16, 20));
        mColors.add( new Color(R.string.White, 0,255, 255, 255));
        mColors.add( new Color(R.string.Peach, 0,247, 151, 102));
        mColors.add( new Color(R.string.Sienna_Brown, 0,142, 85, 42));
        mColors.add( new Color(R.string.Dark_Brown, 0,74, 72, 59));
        mColors.add( new Color(R.string.Mulberry, 0,147, 17, 132));
        mColors.add( new Color(R.string.Spanish_Orange, 0,255, 186, 1));
        mColors.add( new Color(R.string.Parma_Violet, 0,110, 108, 178));
        mColors.add( new Color(R.string.Goldenrod, 0,242, 175, 24));
        mColors.add( new Color(R.string.Ultramarine_Blue, 0,0, 66, 157));
        mColors.add( new Color(R.string.Aquamarine, 0,0, 120, 120));
        mColors.add( new Color(R.string.Peacock_Green, 0,0, 102, 108));
        mColors.add( new Color(R.string.Olive_Green, 0,0, 114, 63));
        mColors.add( new Color(R.string.Spring_Green, 0,143, 197, 35));
        mColors.add( new Color(R.string.Cream, 0,255, 251, 216));
        mColors.add( new Color(R.string.Lemon_Yellow, 0,255, 241, 1));
        mColors.add( new Color(R.string.Non_Photo_Blue, 0,49, 192, 222));
        mColors.add( new Color(R.string.Pale_Vermillion, 0,244, 114, 12));
        mColors.add( new Color(R.string.Carmine_Red, 0,239, 66, 62));
        mColors.add( new Color(R.string.Light_Flesh, 0,252, 213, 189));
        mColors.add( new Color(R.string.Blush_Pink, 0,249, 176, 169));
        mColors.add( new Color(R.string.Magenta, 0,207, 1, 120));
        mColors.add( new Color(R.string.Yellow_Ochre, 0,245, 193, 66));
        mColors.add( new Color(R.string.Burnt_Ochre, 0,167, 96, 54));
        mColors.add( new Color(R.string.Terra_Cotta, 0,140, 54, 12));
        mColors.add( new Color(R.string.Burnt_Umber, 0,29, 24, 19));
        mColors.add( new Color(R.string.Silver, 0,173, 176, 184));
        mColors.add( new Color(R.string.Gold, 0,173, 146, 96));
        mColors.add( new Color(R.string.Lilac, 0,152, 115, 148));
        mColors.add( new Color(R.string.Chartreuse, 0,192, 194, 24));
        mColors.add( new Color(R.string.Process_Red, 0,184, 1, 123));
        mColors.add( new Color(R.string.Yellowed_Orange, 0,255, 216, 1));
        mColors.add( new Color(R.string.Peacock_Blue, 0,0, 104, 155));

    }

    /**
     * Lets RALColors append entries while init_RAL runs, and each entry keeps its RAL number for
     * the RAL label.
     */
    public void addColor(int idString, int index,int r,int g,int b) {
        mColors.add( new Color(idString ,index,r,g,b));
    }


    private void init_RAL(Activity activity) {
        mColors = new ArrayList<>();

        // RALColors fills this set through addColor
        new RALColors(activity,this);


    }



    public enum COLORS_SET {COLORS_1, COLORS_12, COLORS_24, COLORS_48, COLORS_RAL}

    /**
     * Converts 8-bit sRGB to CIE Lab. It first undoes the sRGB gamma with the linear segment at or
     * below 0.04045. Then it maps to XYZ and divides each axis by the reference white components.
     * It applies the cube root, or the linear part below the CIE threshold. L is scaled by 2.55
     * into 0..255 and every channel is rounded by adding 0.5 before truncation. Example: white
     * 255,255,255 gives xyz all near 1, so L = (116-16)*2.55+0.5 = 255.5, which becomes 255, and a
     * and b are near 0. Black takes the low branch, 16/116, so L = 0.5, which truncates to 0.
     */
    public static void tolab(int r, int g, int b, int[] lab) {


        float RGB_r = r/255f;
        float RGB_g = g/255f;
        float RGB_b = b/255f;

        if (RGB_r <= 0.04045) {
            RGB_r = RGB_r / 12.92f;
        }else {
            RGB_r = (float) Math.pow((RGB_r + 0.055) / 1.055, 2.4);
        }
        if (RGB_g <= 0.04045) {
            RGB_g = RGB_g/ 12.92f;
    } else {
            RGB_g = (float) Math.pow((RGB_g + 0.055) / 1.055, 2.4);
        }
        if (RGB_b <= 0.04045) {
            RGB_b = RGB_b/ 12.92f;
    } else {
            RGB_b = (float) Math.pow((RGB_b + 0.055) / 1.055, 2.4);
        }

        float xyz[] = new float[3];
        xyz[0] = (0.43605202f * RGB_r + 0.3850816f * RGB_g + 0.14308742f * RGB_b) / (1f * .964221f);
        xyz[1] = (0.22249159f * RGB_r + 0.71688604f * RGB_g + 0.060621485f * RGB_b) / (1f * 1.0000000f);
        xyz[2] = (0.013929122f * RGB_r + 0.097097f * RGB_g + 0.7141855f * RGB_b) / (1f * 0.825211f);
        for (int i:new int[]{0,1,2} )
            if (xyz[i]>0.008856452f) {
                xyz[i]= (float) Math.pow(xyz[i], (1.0 / 3.0));
            }
            else {
                xyz[i]= (float) ((903.2963f * xyz[i] + 16.0) / 116.0);
            }

        lab[0] =(int)(( 116f * xyz[1] -16)*2.55+0.5);
        lab[1] =(int)( 500f * (xyz[0] - xyz[1])+0.5);
        lab[2] =(int)( 200f * (xyz[1] - xyz[2])+0.5);
    }


    /**
     * rgb holds consecutive r,g,b triplets and yields one name per full triplet; if the length is
     * not a multiple of 3, the trailing values are ignored. mColors must hold at least one entry,
     * since the winner is read by index.
     */
    String[] getColorsNames(int[] rgb,Document.COLOR_CODES colorCodes) {
        String[] names = new String[rgb.length / 3];

        ArrayList<Color> colors=new ArrayList<>();
        for(int i=0;i<mColors.size();i++) {
            Color c = mColors.get(i);
            String name = c.mName;
            // Each palette entry becomes four candidates: the color itself and mixes with white. A
            // mix labeled N% keeps N% of the color, so for r = 0 the "(25%)" tint has
            // (0*25+255*75)/100 = 191. Each new Color recomputes its Lab values and Pantone label
            // on every call.
            colors.add(new Color(name, c.mr, c.mg, c.mb));
            colors.add(new Color(name + " (25%)", (c.mr * 25 + 255 * 75) / 100, (c.mg * 25 + 255 * 75) / 100, (c.mb * 25 + 255 * 75) / 100));
            colors.add(new Color(name + " (50%)", (c.mr * 50 + 255 * 50) / 100, (c.mg * 50 + 255 * 50) / 100, (c.mb * 50 + 255 * 50) / 100));
            colors.add(new Color(name + " (75%)", (c.mr * 75 + 255 * 25) / 100, (c.mg * 75 + 255 * 25) / 100, (c.mb * 75 + 255 * 25) / 100));
            // Copies the base entry's RAL number onto its three tints, so the RAL labels show the
            // same number for them.
            for (int t = colors.size() - 4; t < colors.size(); t++) colors.get(t).mRalIndex = c.mRalIndex;
        }

        int cnt=colors.size();
        int[] lab=new int[3];
        for (int i=0;i< rgb.length / 3;i++)
        {
            int r_i=(i) * 3;
            tolab(rgb[r_i], rgb[r_i + 1], rgb[r_i + 2],lab);

            // Nearest candidate by squared Euclidean distance on the scaled Lab values. The strict
            // < keeps the first candidate on a tie, so a base color wins over its tints and
            // earlier palette entries win over later ones.
            int dst_min=  Integer.MAX_VALUE;
            int name_index=0;
            for (int k=0;k<cnt;k++)
            { int dst=0;
                for(int j=0;j<3;j++)
                    dst += (lab[j] - colors.get(k).mLab[j] )* (lab[j] - colors.get(k).mLab[j]);
                if (dst < dst_min)
                {
                    name_index = k;
                    dst_min = dst;
                }
            }

            // The label format comes from colorCodes, for example "Orange (50%)" followed by RGB,
            // HEX, RAL or Pantone on a second line.
            names[i]=colors.get(name_index).getFullName(colorCodes);
        }

        return names;
    }
}
