// Stand-in for the lanvetix plate keyboard's commit listener (a small working replacement).
package com.github.lanvetix.keyboard;

public interface OnCommitListener {
    void onCommit(String plate);
}
