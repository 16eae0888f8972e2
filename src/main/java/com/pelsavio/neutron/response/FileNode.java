/*
 * Data holder for one file or folder entry, filled field by field by SearchResponse.parseNode.
 * toString renders most fields as a single line of comma-separated name:value pairs.
 */
package com.pelsavio.neutron.response;

public class FileNode {
    /**
     * Stays null when the entry has no actions array, and toString then prints nothing after
     * "actions:".
     */
    public String[] actions = null;
    public boolean container;
    public String displayModified;
    public String displaySize;
    /**
     * Filled from the fClass key.
     */
    public String fileClass;
    public String formatsUri;
    public String fullName;
    /**
     * These four counts are filled from the lower-case humyotree keys and are left out of
     * toString.
     */
    public int humyotreeFiles;
    public int humyotreeFolders;
    public int humyotreeItems;
    public long humyotreeSize;
    public long modified;
    public String name;
    public String parent;
    public boolean pairedFolder;
    public boolean partial;
    public boolean shared;
    public long size;
    public String sharingUri;
    public String thumb;
    /**
     * Filled from the JSON icon key, not a type key.
     */
    public String type;
    public String uri;

    @Override
    public String toString() {
        // Each action is preceded by a space, so actions ["open","share"] print as "actions: open
        // share".
        StringBuilder buffer = new StringBuilder();
        buffer.append("name:" + this.name);
        buffer.append(", fullName:" + this.fullName);
        buffer.append(", isShared:" + this.shared);
        buffer.append(", type:" + this.type);
        buffer.append(", fClass:" + this.fileClass);
        buffer.append(", actions:");
        if (this.actions != null) {
            for (String action : this.actions) {
                buffer.append(" " + action);
            }
        }
        buffer.append(", isContainer:" + this.container);
        buffer.append(", isPairedFolder:" + this.pairedFolder);
        buffer.append(", isPartial:" + this.partial);
        buffer.append(", parent:" + this.parent);
        buffer.append(", thumb:" + this.thumb);
        buffer.append(", size:" + this.size);
        buffer.append(", displaySize:" + this.displaySize);
        buffer.append(", uri:" + this.uri);
        buffer.append(", formatsURI:" + this.formatsUri);
        buffer.append(", modified:" + this.modified);
        buffer.append(", displayModified:" + this.displayModified);
        buffer.append(", sharingURI:" + this.sharingUri);
        return buffer.toString();
    }
}
