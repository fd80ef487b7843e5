package com.obrorex.fbSupport;

/**
 * Basic user information.
 */
public class FbUser
{
  /**
   * The fields are package-visible, so other classes in this package can read and set them
   * directly, bypassing the accessors.
   */
  String _id;
  String _name;
  String _picUrl;
  boolean _isByTaggableID;
  boolean isUniqueName;

  /**
   * Construction with user's name and FB ID.
   * @param id User's ID.
   * @param name User's name.
   */
  public FbUser(String id, String name)
  {
    this(id, name, null, true);
  }

  /**
   * Construction with user's name, FB ID and profile pic URL.
   * @param id User's ID.
   * @param name User's name.
   * @param picUrl Profile picture URL.
   */
  public FbUser(String id, String name, String picUrl)
  {
    this(id, name, picUrl, true);
  }

  /**
   * Full constructor with a flag to indicate this instance is obtained by a taggable ID.
   * @param id User's ID.
   * @param name User's name.
   * @param picUrl Profile pic URL, may be null.
   * @param isByTaggableID true if created from a taggable ID, false otherwise.
   */
  public FbUser(String id, String name, String picUrl, boolean isByTaggableID)
  {
    _id = id;
    _name = name;
    _picUrl = picUrl;
    _isByTaggableID = isByTaggableID;
    // Every constructor leaves this false, so the name comparison in equals() stays off until the
    // field is set directly.
    isUniqueName = false;
  }

  /**
   * Return user's ID.
   * @return ID string.
   */
  public String id()
  {
    return _id;
  }

  /**
   * Return user's name.
   * @return Name string.
   */
  public String name()
  {
    return _name;
  }

  /**
   * Return profile pic URL.
   * @return Profile pic URL.
   */
  public String picUrl()
  {
    return _picUrl;
  }

  /**
   * Check it is obtained via a taggable ID.
   * @return true if obtained via a taggable ID, false otherwise.
   */
  public boolean isByTaggableID()
  {
    return _isByTaggableID;
  }

  /**
   * Comparison.
   *
   * Users with a missing ID on either side are treated as equal.
   * Otherwise equal IDs mean equal users; if IDs differ, picture URLs are
   * compared when both are set, else names are compared when either side
   * has a unique name.
   */
  @Override
  public boolean equals(Object object)
  {
    if (object == null) return false;
    if (!(object instanceof FbUser)) return false;

    FbUser u = (FbUser) object;
    // With both IDs missing, the users are equal whatever their names or pictures.
    if ((_id == null) && (u._id == null)) return true;

    if ((_id == null) || (u._id == null)) return true;  // One ID missing: treated as equal.

    // Equal IDs decide the match, even when names or pictures differ.
    if (_id.equals(u._id)) return true;

    // When both picture URLs are set, they decide the result, and names are never consulted.
    if ((_picUrl != null) && (u._picUrl != null))
      return _picUrl.equals(u._picUrl);

    // If either side is flagged unique, names are compared. _name must then be non-null on this
    // side.
    if (isUniqueName)
    {
      return _name.equals(u._name);
    }

    if (u.isUniqueName)
    {
      return _name.equals(u._name);
    }

    return false;
  }
}
