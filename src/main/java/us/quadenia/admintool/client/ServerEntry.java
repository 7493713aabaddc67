package us.quadenia.admintool.client;

/**
 * Where a server is: its kind, a Directory of Places (ServerManager.DIR_PLACES) or a Place
 * (ServerManager.PLACE), name, host, port and web server port.
 */
public class ServerEntry
{
  /**
   * Nothing is checked here. No setters exist, so a changed server gets a new entry through
   * ServerManager.changeServer.
   */
  public ServerEntry(String serviceType, String name, String host, int port, int webPort, SourceInfoRef sourceInfoRef)
  {
    _serviceType = serviceType;
    _name = name;
    _host = host;
    _port = port;
    _webPort = webPort;
    _sourceInfoRef = sourceInfoRef;
  }

  public String getServiceType() { return _serviceType; }
  public String getName() { return _name; }
  public String getHost() { return _host; }
  public int getPort() { return _port; }
  public int getWebPort() { return _webPort; }
  public SourceInfoRef getSourceInfoRef() { return _sourceInfoRef; }

  private String _serviceType;
  private String _name;
  private String _host;
  private int _port;
  private int _webPort;
  private SourceInfoRef _sourceInfoRef;
}
