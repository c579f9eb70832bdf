// Stand-in for Jira's com.atlassian.jira.avatar.Avatar (only its size names).
package com.atlassian.jira.avatar;

public interface Avatar {
    enum Size {
        SMALL(16), MEDIUM(48), LARGE(48);

        private final int pixels;

        Size(int pixels) {
            this.pixels = pixels;
        }

        public int getPixels() {
            return pixels;
        }
    }
}
