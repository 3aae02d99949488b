/*
 * Replaces the rich text editor library (com.stone.richeditor), which can't be had here: a
 * scrolling column of text blocks (EditText) and image blocks (ImageView), with the members
 * PublishBlogActivity calls. It starts with one text block; insertImage puts the image after the
 * text block being edited and a new text block after the image.
 */
package com.stone.richeditor;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RichTextEditor extends ScrollView {

    /** One block of the content: its text, or the local path of its image. */
    public static class EditData {
        public String inputStr;
        public String imagePath;
    }

    private final LinearLayout allLayout;

    public RichTextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        allLayout = new LinearLayout(context);
        allLayout.setOrientation(LinearLayout.VERTICAL);
        addView(allLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addTextBlock(0);
    }

    public void insertImage(String imagePath) {
        View focused = allLayout.getFocusedChild();
        int index = focused == null ? allLayout.getChildCount() : allLayout.indexOfChild(focused) + 1;
        ImageView image = new ImageView(getContext());
        image.setAdjustViewBounds(true);
        image.setTag(imagePath);
        image.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        allLayout.addView(image, index, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        addTextBlock(index + 1).requestFocus();
    }

    /** The blocks in order; text blocks left blank are left out. */
    public List<EditData> buildEditData() {
        List<EditData> list = new ArrayList<EditData>();
        for (int i = 0; i < allLayout.getChildCount(); i++) {
            View child = allLayout.getChildAt(i);
            EditData data = new EditData();
            if (child instanceof EditText) {
                data.inputStr = ((EditText) child).getText().toString();
                if (data.inputStr.trim().length() == 0) {
                    continue;
                }
            } else {
                data.imagePath = (String) child.getTag();
            }
            list.add(data);
        }
        return list;
    }

    private EditText addTextBlock(int index) {
        EditText text = new EditText(getContext());
        allLayout.addView(text, index, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        return text;
    }
}
