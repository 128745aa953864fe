/*
 * ListView adapter that draws one row per entry of an integer list. Each row has four player icon
 * slots, and the entry's value selects which single slot is visible. Freshly inflated rows cache
 * their four ImageViews in a holder stored as the view tag, so recycled rows skip the lookups.
 */
package com.quadaren.pan.screens.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quadaren.pan.R;

import java.util.List;

public class ScoreboardAdapter extends BaseAdapter {
    private List<Integer> _scores; // represents 0 0 1 2 3 3 2 3   position = row ID, value = player ID
    private Context _context;
    private LayoutInflater _layoutInflater;
    /**
     * Player count. Slots at or beyond this index are GONE so absent players take no space; other
     * slots are INVISIBLE so the columns stay aligned.
     */
    private Integer _playersNumber;

    //region Constructors
    public ScoreboardAdapter(Context context, List<Integer> scores, Integer playersNumber) {
        _context = context;
        _scores = scores;
        _playersNumber = playersNumber;
        _layoutInflater = LayoutInflater.from(context);
    }
    //endregion

    //region Adapter Methods
    @Override
    public int getCount() {
        return _scores.size();
    }

    @Override
    public Object getItem(int position) {
        return _scores.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ScoresRowHolder holder;
        // Only a new row needs inflating and a holder; a recycled convertView already carries its
        // holder in its tag.
        if (convertView == null) {
            view = _layoutInflater.inflate(R.layout.dialog_scoreboard_row, null);

            holder = new ScoresRowHolder();
            holder.iv_scoreboard_row_p0 = ((ImageView)view.findViewById(R.id.scoreboard_row_p0));
            holder.iv_scoreboard_row_p1 = ((ImageView)view.findViewById(R.id.scoreboard_row_p1));
            holder.iv_scoreboard_row_p2 = ((ImageView)view.findViewById(R.id.scoreboard_row_p2));
            holder.iv_scoreboard_row_p3 = ((ImageView)view.findViewById(R.id.scoreboard_row_p3));

            view.setTag(holder);
        } else {
            view = convertView;
            holder = ((ScoresRowHolder)convertView.getTag());
        }

        int score = _scores.get(position);
        // Example: with 3 players and a value of 1, p0 is INVISIBLE, p1 VISIBLE, p2 INVISIBLE and
        // p3 GONE. A value outside 0 to 3 leaves every present slot invisible.
        holder.iv_scoreboard_row_p0.setVisibility(_playersNumber > 0 ? score == 0 ?    View.VISIBLE :   View.INVISIBLE : View.GONE);
        holder.iv_scoreboard_row_p1.setVisibility(_playersNumber > 1 ? score == 1 ?    View.VISIBLE :   View.INVISIBLE : View.GONE);
        holder.iv_scoreboard_row_p2.setVisibility(_playersNumber > 2 ? score == 2 ?    View.VISIBLE :   View.INVISIBLE : View.GONE);
        holder.iv_scoreboard_row_p3.setVisibility(_playersNumber > 3 ? score == 3 ?    View.VISIBLE :   View.INVISIBLE : View.GONE);

        return view;
    }
    //endregion

    //region View Holder Class
    static class ScoresRowHolder {
        ImageView iv_scoreboard_row_p0, iv_scoreboard_row_p1, iv_scoreboard_row_p2, iv_scoreboard_row_p3;
    }
    //endregion
}
