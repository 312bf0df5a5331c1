/*
 * Lets the user pick an emoji and writes it as a 2048x2048 JPEG on a white background to the URI
 * the caller passed as MediaStore.EXTRA_OUTPUT, then finishes with RESULT_OK. The picker callback
 * renders and saves synchronously before it sets the result, so the file has been written by the
 * time the caller gets control back.
 */
package com.calroren.paintbynumber;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Consumer;
import androidx.emoji2.emojipicker.EmojiPickerView;
import androidx.emoji2.emojipicker.EmojiViewItem;

import java.io.OutputStream;

public class EmojiActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emoji);

        // Получаем URI для сохранения изображения
        Intent intent = getIntent();
        Uri outputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        EmojiPickerView emojiPickerView = findViewById(R.id.emojiPickerView);
        emojiPickerView.setOnEmojiPickedListener(new Consumer<EmojiViewItem>() {
            @Override
            public void accept(EmojiViewItem emojiViewItem) {
                    saveEmojiToBitmap(emojiViewItem.getEmoji(),outputUri);
                Intent returnIntent = new Intent();
                // The result is RESULT_OK whether or not the write succeeded, because exceptions
                // from saving are caught inside saveEmojiToBitmap.
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }


    // Функция для создания Bitmap с нарисованным эмодзи и последующим его сохранением
    void saveEmojiToBitmap(String emoji,Uri outputUri) {
        int width = 2048;
        int height = 2048;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);

        // Создаем холст для рисования на Bitmap
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        // Рисуем эмодзи на холсте
        Paint paint = new Paint();
        // The text size is 80% of the canvas width, which leaves room for the glyph to be centered
        // with margins.
        paint.setTextSize(width * 0.8f); // Устанавливаем размер текста
        Rect bounds = new Rect();
        paint.getTextBounds(emoji, 0, emoji.length(), bounds);
        // x and y are the equal margins left around the glyph's measured bounds on each axis. For
        // a glyph 1600 pixels tall, y = (2048-1600)/2 = 224.
        int x = (width - bounds.width()) / 2;  // Смещение по X
        int y = (height - bounds.height()) / 2; // Смещение по Y

        // drawText positions by the baseline, and the bounds are measured relative to it.
        // Subtracting bounds.left puts the glyph's left edge at x, and subtracting bounds.bottom
        // from height - y puts its bottom edge at 1824 in the example, so its top lands at 224.
        canvas.drawText(emoji, x - bounds.left, height - y - bounds.bottom, paint);

        // Сохраняем Bitmap в файл по URI
        try {
            ContentResolver resolver = getContentResolver();
            OutputStream out = resolver.openOutputStream(outputUri);
            // JPEG keeps no alpha, so the white fill becomes the background; quality is 85 out of
            // 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
        } catch (Exception e) {
        }
    }
}
