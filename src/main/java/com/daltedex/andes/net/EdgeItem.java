/*
 * Holds an edge address, port and group, and saves or restores a whole Vector of these items to
 * one file in app storage using Java object serialization. saveEdgeList overwrites the file.
 * restoreEdgeList reads it back and falls back to an empty Vector on any read failure, so a
 * restore before any save yields an empty list.
 */
package com.daltedex.andes.net;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.tools.debug.TLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

public class EdgeItem implements Serializable {

    /**
     * Changing this value makes files written earlier fail to deserialize, and restoreEdgeList
     * turns that failure into an empty list.
     */
    private static final long serialVersionUID = 1L;
    private static String EDGE_LIST_PATH = "edge_list_2.temp";

    public String address;
    public int port;
    public int group;

    public EdgeItem(String address, int port, int group){

        this.address = address;
        this.port = port;
        this.group = group;

    }

    public static void saveEdgeList(Vector<EdgeItem> edgeList) {

        File file = TPApplication.getAppContext().getFileStreamPath(EDGE_LIST_PATH);
        try (FileOutputStream fos = new FileOutputStream(file);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            // Logged before writeObject, so the message appears even when the write then fails.
            TLog.i("EdgeList", "Serializable EdgeList succeed");
            oos.writeObject(edgeList);
            oos.flush();
        } catch (FileNotFoundException e) {
            TLog.printStackTrace(e);
        } catch (IOException e) {
            TLog.printStackTrace(e);
        }
    }

    public static Vector<EdgeItem> restoreEdgeList() {

        Vector<EdgeItem> edgeList = new Vector<EdgeItem>();
        File file = TPApplication.getAppContext().getFileStreamPath(EDGE_LIST_PATH);
        try (FileInputStream fis = new FileInputStream(file);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            // Unchecked cast that relies on the file holding the Vector written by saveEdgeList.
            edgeList = (Vector<EdgeItem>) ois.readObject();
            TLog.i("EdgeList", "Serializable EdgeList restore succeed");
            for (EdgeItem edgeItem : edgeList) {
                TLog.i("EdgeList", "restore address: " + edgeItem.address + ", port: " + edgeItem.port + ", group: " + edgeItem.group);
            }
        } catch (FileNotFoundException e) {
            // Happens when nothing has been saved yet; it is logged as a warning and the empty
            // list is returned.
            TLog.w("EdgeList", "FileNotFoundException: " + e.getMessage());
        } catch (IOException e){
            TLog.printStackTrace(e);
        } catch (ClassNotFoundException e){
            TLog.printStackTrace(e);
        }
        return edgeList;
    }
}
