/*
 * Single-choice ListView of strings. setItems installs an ArrayAdapter that uses the platform's
 * radio-button row layout, setSeletion checks a row and scrolls to it, and getSeletedIndex reads
 * the checked row back.
 */
package uni.UNI683BE87.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

// 选择框：可滚动的文字列表，单选
public class WheelView extends ListView {

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
    }

    public void setItems(List<String> items) {
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, items));
    }

    public void setSeletion(int index) {
        setItemChecked(index, true);
        setSelection(index);
    }

    /**
     * Returns ListView.INVALID_POSITION, which is -1, when no row is checked.
     */
    public int getSeletedIndex() {
        return getCheckedItemPosition();
    }
}
