package us.quadenia.admintool.client;

/**
 * Tells where a server entry was found. Every server of this program is added by the user.
 */
public class SourceInfoRef
{
  public SourceInfoRef(boolean foundViaUserAdded)
  {
    // The flag cannot change after construction.
    _foundViaUserAdded = foundViaUserAdded;
  }

  public boolean isFoundViaUserAdded()
  {
    return _foundViaUserAdded;
  }

  private boolean _foundViaUserAdded;
}
