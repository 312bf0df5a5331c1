/*
 * Keeps a list of number labels, each with a position, a size and a palette index, for a
 * paint-by-number picture. save and read share one binary layout: a count, then x, y, size and
 * palIndex as four ints per label. drawNumbers paints each label as its one-based palette number,
 * with the text size chosen from the label's size.
 */
package com.calroren.paintbynumber;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Fragments {
  class Fragment {
      int x;
      int y;
      int size;
      int palIndex;

      Fragment(int ax, int ay, int asize, int apalIndex) {
          x = ax;
          y = ay;
          size = asize;
          palIndex = apalIndex;
      }
  }

  private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

  public void clear() {
      mFragments.clear();
  }

  public void save(DataOutputStream hsave) throws IOException {
      // The count goes first so read knows how many four-int records follow.
      hsave.writeInt(mFragments.size());
      for (Fragment fragment : mFragments) {
          hsave.writeInt(fragment.x);
          hsave.writeInt(fragment.y);
          hsave.writeInt(fragment.size);
          hsave.writeInt(fragment.palIndex);
      }
  }

  public void read(DataInputStream hsave) throws IOException {
      // Any labels already held are dropped, so reading replaces the list rather than appending to
      // it.
      clear();
      int count = hsave.readInt();
      // A zero or negative count leaves the list empty.
      for (int i = 0; i < count; i++) {
          // Java evaluates arguments left to right, so the four reads fill x, y, size and palIndex
          // in the same order save wrote them.
          addFragment(hsave.readInt(), hsave.readInt(), hsave.readInt(), hsave.readInt());
      }
  }

  public void drawNumbers(Canvas canvas, Context context) {
    int size;
    Paint paint = new Paint();
      paint.setColor(Prefs.getNumberColor(context));
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setHinting(Paint.HINTING_ON);

      for (Fragment fragment : mFragments) {
          // Text size steps with the label size: 25 and up gives 24, 21 to 24 gives 20, 17 to 20
          // gives 16, and anything smaller gives 12.
          size = 12;
          if (fragment.size > 24)
              size = 24;
          else if (fragment.size > 20)
              size = 20;
          else if (fragment.size > 16)
              size = 16;
          // Only the two smaller sizes are drawn fake-bold, so a label of size 18 gets bold 16 and
          // a label of size 22 gets plain 20.
          if (size < 20)
              paint.setFakeBoldText(true);
          else
              paint.setFakeBoldText(false);
          String t = Integer.toString(fragment.palIndex + 1);
          paint.setTextSize(size);
          // With centered alignment, x is the horizontal center, and adding half the text size to
          // y moves the baseline down toward the vertical center.
          canvas.drawText(t, fragment.x, fragment.y + size / 2, paint);
      }
  }

  public void addFragment(int x, int y, int size, int palIndex) {
    mFragments.add(new Fragment(x, y, size, palIndex));

  }
}
