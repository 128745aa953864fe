/*
 * Shows the scoreboard at the end of a turn or a game from a Scores object passed as JSON in the
 * arguments. onCreate parses that object, and onCreateView wires the facebook, close and rate-me
 * buttons. prepareLayoutValues then fills the four player slots, the title, the loser highlight
 * and the per-row list. It returns the sound that onStart plays on the first display and sets the
 * game-over flag that closing reads. Closing goes through closeScoreboardDialog, which may first
 * show a one-time difficulty confirmation; dialogChangeConfirmation re-enters that same path.
 */
package com.quadaren.pan.screens.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadaren.pan.R;
import com.quadaren.pan.misc.Facebook;
import com.quadaren.pan.misc.JsonHelper;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.SoundsHelper;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.misc.preferences.custom.GameDifficultyPreference;
import com.quadaren.pan.models.PlayersNames;
import com.quadaren.pan.models.Scores;
import com.quadaren.pan.screens.confirmations.ConfirmationsFactory;

import java.util.ArrayList;
import java.util.List;

public class ScoreboardDialog extends BaseDialog {
    public static final int DIALOG_FRAGMENT_ID = 110;
    public static final String DIALOG_FRAGMENT_TAG = "ScoreboardDialog";
    public static final String BUNDLE_SCORES = "BUNDLE_SCORES";

    //region Fields
    private Scores _scores = null;
    /**
     * Replaced in onCreateView by the result of prepareLayoutValues and played in onStart, so the
     * layout must be prepared before the dialog starts.
     */
    private SoundsHelper.ESounds _soundType = SoundsHelper.ESounds.DLGSLIDE_ON;
    /**
     * Written by prepareLayoutValues and read by closeScoreboardDialog to decide whether to offer
     * the difficulty question.
     */
    private Boolean _humanWonGameOver = false;
    //endregion

    //region Life Cycle
    @Override
    public int getDialogId() { return DIALOG_FRAGMENT_ID; }
    @Override
    public String getDialogTag() { return DIALOG_FRAGMENT_TAG; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retrieve input parameters
        Bundle bundle = getArguments();
        // Scores always come from the arguments, never from saved state; the dialog only displays
        // them.
        String jsonString = bundle.getString(BUNDLE_SCORES);
        // convert json string to object and store it
        _scores = JsonHelper.FromJson(jsonString, Scores.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_scoreboard, container);

        setOnTouchListener(view.findViewById(R.id.button_scoreboard_rate_me));
        setOnTouchListener(view.findViewById(R.id.button_scoreboard_close));
        setOnTouchListener(view.findViewById(R.id.button_scoreboard_facebook));
        _soundType = prepareLayoutValues(view, _scores);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The sound plays only on the first display; repeated starts stay silent.
        if (!alreadySeen())
            SoundsHelper.play(getActivity(), _soundType);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setWindowAnimations(alreadySeen() ? R.style.SlideToBottomStyle : R.style.SlideFromTopToBottomStyle);
    }
    //endregion

    //region Private Methods
    private void setOnTouchListener(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean retValue = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    switch (v.getId()) {
                        case R.id.button_scoreboard_facebook:
                            SoundsHelper.play(getActivity(), SoundsHelper.ESounds.BUT_CLICK);
                            Facebook.OpenFacebookIntent(getActivity());
                            break;
                        case R.id.button_scoreboard_close:
                            SoundsHelper.play(getActivity(), SoundsHelper.ESounds.BUT_CLICK);
                            // Because this listener consumes the touch, the button's own touch
                            // handling, which would show the pressed state, never runs, so the
                            // pressed state is set by hand.
                            view.setPressed(true);
                            closeScoreboardDialog();
                            break;
                        case R.id.button_scoreboard_rate_me:
                            SoundsHelper.play(getActivity(), SoundsHelper.ESounds.BUT_CLICK);

                            final String appName = "com.quadaren.pan";
                            Boolean success = false;
                            try {
                                // Tries the store app URI first. If starting it throws, for
                                // example when no activity handles it, it falls back to the web
                                // URL below.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                                success = true;
                            } catch (Exception e) {
                                Tools.Log(e.toString());
                            }

                            if (!success) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
                                    success = true;
                                } catch (Exception e) {
                                    Tools.Log(e.toString());
                                }
                            }

                            // The rated flag is stored only if one of the two intents started.
                            if (success) {
                                Settings.getInstance().RatedFlag.setValue(true);
                                // view is the rate-me button itself, and findViewById on a view
                                // returns that view when its own id matches.
                                final Button butRateMe = (Button)view.findViewById(R.id.button_scoreboard_rate_me);
                                // A Handler created on the UI thread posts to the main looper. The
                                // button is hidden 1000 ms later, and the try guards against the
                                // view being gone by then.
                                new Handler().postDelayed(new Runnable(){
                                    public void run(){ try { butRateMe.setVisibility(View.GONE); } catch (Exception ex){ Tools.Log(ex.toString()); }}
                                }, 1000);
                            }
                            break;
                    }
                    retValue = true;
                }
                return retValue;
            }
        });
    }

    public void closeScoreboardDialog(){
        // Offers the difficulty question only after a game the human won, at NEWBIE difficulty,
        // and only if it was never asked. In that case the scoreboard stays open and the flag is
        // set, so the question is asked once. Otherwise it plays the slide-off sound and closes.
        if (_humanWonGameOver &&
                Settings.getInstance().GameDifficulty.getValue() == GameDifficultyPreference.EGameDifficulty.NEWBIE &&
                !Settings.getInstance().SmartDiffQuestionAsked.getValue()){

            ConfirmationsFactory.ShowSmartDifficultyConfirmation(getResources(), this, getFragmentManager());
            Settings.getInstance().SmartDiffQuestionAsked.setValue(true);
        } else {
            SoundsHelper.play(getActivity(), SoundsHelper.ESounds.DLGSLIDE_OFF);
            closeDialog();
        }
    }

    /**
     * By the time this runs, the asked flag was set in closeScoreboardDialog, so this call takes
     * the closing branch.
     */
    public void dialogChangeConfirmation() {
        closeScoreboardDialog();
    }

    private SoundsHelper.ESounds prepareLayoutValues(View view, Scores scores) {
        // Rate Me
        Button butRateMe = (Button) view.findViewById(R.id.button_scoreboard_rate_me);
        // Rate Me stays visible only if the app was not yet rated and this is a game-over that the
        // human won.
        boolean showRateMe = !Settings.getInstance().RatedFlag.getValue() && scores.Mode == Scores.EMode.GameOver && scores.HumanWon;
        if (!showRateMe)
            butRateMe.setVisibility(View.GONE);

        // Header & Total
        List<PlayerComponents> components = new ArrayList<PlayerComponents>();
        setupViews(components, view);
        // The layout has exactly four player slots. Slots past the FacesList size are hidden, for
        // example slot 3 with three players. FaceColorsList, Totals and Names must be at least as
        // long as FacesList.
        for (int pos = 0; pos < 4; pos++) {
            if (pos < scores.FacesList.size()) {
                setFaceRes(components.get(pos).HeaderFace, scores.FacesList.get(pos), scores.FaceColorsList.get(pos));
                components.get(pos).TotalValue.setText(String.valueOf(scores.Totals.get(pos)));
                components.get(pos).Name.setText(scores.Names.get(pos));
            } else {
                components.get(pos).HeaderArea.setVisibility(View.GONE);
                components.get(pos).TotalArea.setVisibility(View.GONE);
                components.get(pos).Name.setVisibility(View.GONE);
            }
        }

        // Title
        TextView tvTitle = (TextView) view.findViewById(R.id.scoreboard_title);
        if (scores.Mode == Scores.EMode.GameOver) {
            tvTitle.setText(getResources().getString(R.string.scoreboard_title_text_gameover));
            int color = getResources().getColor(R.color.scoreboard_gameover);
            tvTitle.setTextColor(color);
            // Loser score
            color = getResources().getColor(R.color.scoreboard_totals_loser);
            // Looser indexes the components list, so it must be between 0 and 3. The losing total
            // gets its own color and background.
            components.get(scores.Looser).TotalValue.setTextColor(color);
            components.get(scores.Looser).TotalValue.setBackgroundResource(R.drawable.shape_scoreboard_total_lost);
        } else {
            tvTitle.setText(getResources().getString(R.string.scoreboard_title_text_scoreboard));
            tvTitle.setTextColor(getResources().getColor(R.color.scoreboard_title));
        }

        // ListView
        ScoreboardAdapter mAdapter = new ScoreboardAdapter(getActivity().getBaseContext(), scores.NegativePointsList, scores.FacesList.size());
        ListView records_listview = (ListView) view.findViewById(R.id.scoreboard_listview);
        records_listview.setAdapter(mAdapter);

        // Compute Sounds and return it
        SoundsHelper.ESounds soundType = SoundsHelper.ESounds.DLGSLIDE_ON;
        // Modes other than TurnOver and GameOver, and dialogs already seen, keep DLGSLIDE_ON.
        // onStart plays nothing on a repeat display anyway.
        if (!alreadySeen()) {
            switch (scores.Mode) {
                case TurnOver:
                    soundType = SoundsHelper.ESounds.TURNOVER;
                    break;
                case GameOver:
                    soundType = SoundsHelper.ESounds.GAMEOVER;
                    break;
            }
        }

        // Counts as a human win whenever the loser is any slot other than 0.
        _humanWonGameOver = (scores.Mode == Scores.EMode.GameOver && scores.Looser > 0);

        return soundType;
    }

    /**
     * faceColor is passed as the color argument of GetFaceResIdSmile. Faces not listed keep -1, which
     * LayoutParams treats as MATCH_PARENT.
     */
    private void setFaceRes(ImageView iv, Scores.EFace face, int faceColor) {
        int faceRes = PlayersNames.GetFaceResIdSmile(faceColor, face);

        int sizeW = -1;
        int sizeH = -1;
        // Happy and Sad share one square size, while Crown has its own width and height.
        switch (face) {
            case Happy:
                sizeW = (int) getResources().getDimension(R.dimen.scoreboard_face_size1);
                sizeH = sizeW;
                break;
            case Sad:
                sizeW = (int) getResources().getDimension(R.dimen.scoreboard_face_size1);
                sizeH = sizeW;
                break;
            case Crown:
                sizeW = (int) getResources().getDimension(R.dimen.scoreboard_face_size2w);
                sizeH = (int) getResources().getDimension(R.dimen.scoreboard_face_size2h);
                break;
            default:
        }
        // Modifies the existing layout params so the type the parent expects is kept;
        // setLayoutParams then triggers a new layout.
        ViewGroup.LayoutParams params = iv.getLayoutParams();
        params.width = sizeW;
        params.height = sizeH;
        iv.setLayoutParams(params);

        iv.setImageResource(faceRes);
    }

    /**
     * The order of the adds fixes each list index to a player slot; prepareLayoutValues and Looser
     * both rely on that index.
     */
    private void setupViews(List<PlayerComponents> list, View view){
        PlayerComponents pc0 = new PlayerComponents();
        pc0.HeaderArea = (RelativeLayout) view.findViewById(R.id.scoreboard_header_0);
        pc0.HeaderFace = (ImageView)view.findViewById(R.id.scoreboard_face_0);
        pc0.Name = (TextView)view.findViewById(R.id.scoreboard_name_0);
        pc0.TotalArea = (LinearLayout) view.findViewById(R.id.scoreboard_total_l0);
        pc0.TotalValue = (TextView)view.findViewById(R.id.scoreboard_total_p0);
        list.add(pc0);

        PlayerComponents pc1 = new PlayerComponents();
        pc1.HeaderArea = (RelativeLayout) view.findViewById(R.id.scoreboard_header_1);
        pc1.HeaderFace = (ImageView)view.findViewById(R.id.scoreboard_face_1);
        pc1.Name = (TextView)view.findViewById(R.id.scoreboard_name_1);
        pc1.TotalArea = (LinearLayout) view.findViewById(R.id.scoreboard_total_l1);
        pc1.TotalValue = (TextView)view.findViewById(R.id.scoreboard_total_p1);
        list.add(pc1);

        PlayerComponents pc2 = new PlayerComponents();
        pc2.HeaderArea = (RelativeLayout) view.findViewById(R.id.scoreboard_header_2);
        pc2.HeaderFace = (ImageView)view.findViewById(R.id.scoreboard_face_2);
        pc2.Name = (TextView)view.findViewById(R.id.scoreboard_name_2);
        pc2.TotalArea = (LinearLayout) view.findViewById(R.id.scoreboard_total_l2);
        pc2.TotalValue = (TextView)view.findViewById(R.id.scoreboard_total_p2);
        list.add(pc2);

        PlayerComponents pc3 = new PlayerComponents();
        pc3.HeaderArea = (RelativeLayout) view.findViewById(R.id.scoreboard_header_3);
        pc3.HeaderFace = (ImageView)view.findViewById(R.id.scoreboard_face_3);
        pc3.Name = (TextView)view.findViewById(R.id.scoreboard_name_3);
        pc3.TotalArea = (LinearLayout) view.findViewById(R.id.scoreboard_total_l3);
        pc3.TotalValue = (TextView)view.findViewById(R.id.scoreboard_total_p3);
        list.add(pc3);
    }
    //endregion

    //region Private Classes
    private class PlayerComponents {
        public RelativeLayout HeaderArea;
        public ImageView HeaderFace;
        public TextView Name;
        public LinearLayout TotalArea;
        public TextView TotalValue;
    }
    //endregion
}
