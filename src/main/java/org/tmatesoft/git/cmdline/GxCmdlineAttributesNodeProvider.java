/*
 * Supplies empty info and global attribute nodes, so no rules from those two sources apply through
 * this provider.
 */
package org.tmatesoft.git.cmdline;

import org.eclipse.jgit.attributes.AttributesNode;
import org.eclipse.jgit.attributes.AttributesNodeProvider;

class GxCmdlineAttributesNodeProvider implements AttributesNodeProvider {
  public AttributesNode getInfoAttributesNode() {
    return new AttributesNode();
  }

  public AttributesNode getGlobalAttributesNode() {
    return new AttributesNode();
  }
}
