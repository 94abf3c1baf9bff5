/*
 * Formats vote shares as locale-specific percentages and finds the largest absolute value among
 * chart entries.
 */
package com.prirero.android.helpers;

import com.prirero.android.models.voting.Chartable;

import java.text.NumberFormat;
import java.util.List;

public class VotingHelper {

    public static String getPercent(int part, int total) {

        // Example: part 1 and total 3 give 0.333…, which the percent format shows as 33.33% in an
        // English locale. Part 1 and total 2 give 50.0%, because one fraction digit is always
        // kept.
        double percent = (double) part / (double) total;

        // Also covers NaN when both part and total are zero
        if (!(percent > 0)) {
            percent = 0;
        }

        NumberFormat format = NumberFormat.getPercentInstance();
        format.setMinimumFractionDigits(1);
        format.setMaximumFractionDigits(2);

        return format.format(percent);
    }

    public static int findMaxAbsoluteValue(List<? extends Chartable> votingColorInfoList) {
        // An empty list returns Integer.MIN_VALUE.
        int maxVotesByAbsoluteValue = Integer.MIN_VALUE;
        for(Chartable votingInfo: votingColorInfoList) {
            if(votingInfo.getAbsoluteValue() > maxVotesByAbsoluteValue) {
                maxVotesByAbsoluteValue = votingInfo.getAbsoluteValue();
            }
        }
        return maxVotesByAbsoluteValue;
    }
}
