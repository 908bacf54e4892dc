/*
 * Callbacks through which a reader reports connect, disconnect and tag-read outcomes to its
 * caller.
 */
package com.peldatix;

import java.util.ArrayList;

public interface IReadListener {
    public void connectResult(boolean success);

    public void disconnectResult(boolean success);

    public void readResult(ArrayList<String> list);
}
