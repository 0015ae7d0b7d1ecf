/*
 * Plain record of one vote candidate: its name, picture and description.
 */
package com.daltedex.andes.bibilive.model.livevote;

public class VoteCandidateItem {
    public String name;
    public String picture;
    public String description;
}
