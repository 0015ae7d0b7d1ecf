/*
 * Plain record of one vote: its id, status, voted flag and candidate list.
 */
package com.daltedex.andes.bibilive.model.livevote;

import java.util.ArrayList;

public class VoteItem {
    public String id;
    public String status;
    public boolean isVoted;
    public ArrayList<VoteCandidateItem> candidateItemList;
}
