/*
 * Holds a full name given at construction plus a name and an alias that start as null and are set
 * separately. toString always shows the full name and adds name and alias only when
 * CommonUtils.hasLength accepts them.
 */
package midavia.column;

import midavia.common.CommonUtils;

public class QualifiedName {
  private String fullName;
  private String name;
  private String alias;

  public QualifiedName(String fullName) {
    this.fullName = fullName;
    this.name = null;
    this.alias = null;
  }

  public String getFullName() {
    return fullName;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

    public String getName() {
      return name;
    }

  public void setName(String name) {
    this.name = name;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder();
    text.append("fullName:" + fullName);
    if (CommonUtils.hasLength(name)) {
      text.append(", name:" + name);
    }
    if (CommonUtils.hasLength(alias)) {
      text.append(", alias:" + alias);
    }
    return text.toString();
  }
} // end of class
