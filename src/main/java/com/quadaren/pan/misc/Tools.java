package com.quadaren.pan.misc;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.quadaren.pan.ai.mcts.MctsNode;
import com.quadaren.pan.ai.mcts.MovesProjection;
import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.helpers.CardHelper;
import com.quadaren.pan.models.MoveItem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class Tools {
    /**
     * Gates LogDebug output and the writing of the learning file.
     */
    public static boolean DEBUG = false; // DEFAULT false

    public static long GetCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * A square size counts as not horizontal.
     */
    public static boolean IsOrientationHorizontal(float width, float height) {
        return width > height;
    }

    public static String FormatBinaryValue32(int value) {
        // Left-pads with zeros to 32 digits. Example: 5 becomes 29 zeros followed by 101. Negative
        // values are already 32 digits long.
        return String.format("%32s", Integer.toBinaryString(value)).replace(' ', '0');
    }

    public static boolean IsInterstitialExpected(int interstitialCounter) {
        // Always false, whatever the counter is.
        return false;
    }

    //
    // Works even without the DEBUG flag
    //
    public static void LogExecutionTime(String description, long startTime) {
        // Logs the milliseconds elapsed since startTime.
        Log.i("com.quadaren.pan", String.format("%s [%dms]", description, Tools.GetCurrentTime() - startTime));
    }

    /**
     * Logs before throwing, so the message is recorded even if a caller catches the exception.
     */
    public static void LogAndThrowRuntimeException(String info) {
        Log(info);

        throw new RuntimeException(info);
    }

    public static void LogAndThrowIllegalArgument(String info) {
        Log(info);

        throw new IllegalArgumentException(info);
    }

    public static void LogAndThrowClassCast(String info) {
        Log(info);

        throw new ClassCastException(info);
    }

    public static void LogDebug(String info) {
        if (!DEBUG) {
            return;
        }

        // Log the info
        Log(info);
    }

    public static void Log(String info) {
        Log.i("com.quadaren.pan", info);
    }

    public static void LogTemp(String info) {
        Log(info);
    }

    /**
     * True only when a fragment with this tag exists and its dialog is showing. Throws
     * ClassCastException if the tagged fragment is not a DialogFragment.
     */
    public static boolean IsDialogFragmentAvailable(FragmentManager fragmentManager, String tag) {
        DialogFragment currentFragment =
                (DialogFragment)fragmentManager.findFragmentByTag(tag);

        return currentFragment != null && currentFragment.getDialog() != null && currentFragment.getDialog().isShowing();
    }

    public static void LogTrAdd(GameEngine engine, MoveItem selectedMove) {
        // The node comes from a pool and is handed back at the end of this method.
        MctsNode node = MctsNode.aquire();

        engine.getCfg().getCurrentGamePlayer().getMctsNode(node);

        boolean spadesInverseIndicator = MovesProjection.ShouldProjectReversingMove(
                Settings.getInstance().ReversingSpades.getValue(),
                engine.getCfg().getRemainingPlayersCount()
        );

        StringBuilder sb = new StringBuilder();
        // Stays empty for any move other than PUT.
        String hashedMove = "";

        if (selectedMove.MoveType == MoveItem.EMoveType.PUT) {
            for (int c = 0; c < selectedMove.Cards.size(); c++) {
                sb.append(CardHelper.GetCardHash(selectedMove.Cards.get(c), spadesInverseIndicator));
            }

            hashedMove = sb.toString();
        }

        String learningAnswer =
                String.format("tr.add(\"%s\", \"%s\");", node.generateStateHash(sb, spadesInverseIndicator), hashedMove);

        // Prefixes the line with the index of the player who moved.
        learningAnswer = "player[" + engine.getCfg().getCurrentGameIndex() + "] " + learningAnswer;

        Log(String.format("PLAYER %d MOVE - %s - %s", engine.getCfg().getCurrentGameIndex(), selectedMove.toString(), learningAnswer));
        //noinspection ConstantConditions
        if (DEBUG) {
            Tools.WriteTrAdd(learningAnswer, engine.getContext());
        }

        node.release();
    }

    /**
     * A null or empty answer moves an existing learning.txt to the first free numbered name.
     * Example: with learning001.txt present, it becomes learning002.txt. Any other answer is
     * appended as one line.
     */
    public static void WriteTrAdd(String learningAnswer, Context context) {
        String fileName = "learning";
        String fileExt = ".txt";
        String fileNameStr1 = String.format("%s%s", fileName, fileExt);

        if (learningAnswer == null || learningAnswer.equals("")) {
            // Rename any previously existing file
            File learningFile1 = new File(context.getFilesDir(), fileNameStr1);

            if (learningFile1.exists()) {
                int i = 0;
                boolean fileMoved = false;

                do {
                    i++;
                    String fileNameStr2 = String.format("%s%03d%s", fileName, i, fileExt);

                    File learningFile2 = new File(context.getFilesDir(), fileNameStr2);

                    if (!learningFile2.exists()) {
                        // The rename result is not checked. The loop stops at the first free name
                        // either way.
                        learningFile1.renameTo(learningFile2);
                        fileMoved = true;
                    }
                } while (!fileMoved);
            }
        } else {
            try {
                // MODE_APPEND creates the file if it is missing and otherwise adds to its end.
                OutputStream ostream = context.openFileOutput(fileNameStr1, Context.MODE_APPEND);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(ostream);
                outputStreamWriter.append(learningAnswer + "\n");
                outputStreamWriter.close();
                ostream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This method converts device specific pixels to density independent pixels.
     *
     * @param px      A value in px (pixels) unit. Which we need to convert into dp
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent dp equivalent to px value
     */
    public static float ConvertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // dp = px / (densityDpi / 160). Example: 300 px at 320 dpi is 150 dp.
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * This method converts dp unit to equivalent device specific value in pixels.
     *
     * @param dp      A value in dp (Device independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent px equivalent to dp depending on device density
     */
    public static float ConvertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of ConvertPixelsToDp. Example: 10 dp at 480 dpi is 30 px.
        return dp * (metrics.densityDpi / 160f);
    }
}
