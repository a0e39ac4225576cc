/*
 * Submits a game score for the stored user. After a successful execute, it exposes the server's
 * high score, total score and whether the sent score became the new high.
 */
package com.bi.giantlm.content;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreAddProcessor extends Processor
{
    private int sent;
    private int highest;
    private int total;
    private boolean isSentHighest;

    /**
     * Sends the user id and score as form fields.
     */
    public ScoreAddProcessor( Context ctx, int score )
    {
        super( ctx, POST, "set_score.php" );
        this.sent = score;

        body = new Bundle();
        body.putString( "user_id", getStorage().getUserId() );
        body.putInt( "score", score );
    }

    @Override
    protected void postprocess( JSONObject response ) throws JSONException
    {
        super.postprocess( response );

        // All three keys are required; a missing key makes execute fail, and the getters then keep
        // their defaults of 0 and false.
        this.highest = response.getInt( "high_score" );
        this.total = response.getInt( "total_score" );
        this.isSentHighest = response.getBoolean( "new_high_score" );
    }

    public int getSentScore()
    {
        return sent;
    }

    public int getHighestScore()
    {
        return highest;
    }

    public int getTotalScore()
    {
        return total;
    }

    public boolean isSentScoreHighest()
    {
        return isSentHighest;
    }
}
