/*
 * Serializable contact record with a name, a birthday, a list of phone numbers and a private flag.
 */
package com.daltedex.andes.net;

import java.io.Serializable;
import java.util.List;

public class ContactData implements Serializable {
    private static final long serialVersionUID = 4L;
    public List<String> phone;
    public String name;
    public String birthday;
    public boolean isPrivate;
}
