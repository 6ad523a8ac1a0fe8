/*
 * Wraps one process-wide Apache FtpServer held in static fields, so all methods are static and the
 * ones that change state are synchronized on the class. startServer builds a fresh factory, a
 * properties-based user manager and one listener, saves every user recorded in the user map into
 * that manager, then starts the server, while stopServer stops it and drops the server and user
 * manager. addUser and deleteUser always update the user map, and they also update the live user
 * manager only while a server exists, so users added before a start are registered when it starts.
 * Ftplets are kept in a map handed to the factory, and getSessionWorkingDir maps a session's FTP
 * working directory onto the local file system.
 */
package com.quatezo.wmfp.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Ftp服务器
 *
 */
public class FtpServer
{
  /** 默认监听端口 */
  public static final int DefListenPort = 8123;

  /** Ftp服务器 */
  private static org.apache.ftpserver.FtpServer sFtpServer;

  /** Ftp服务器工厂 */
  private static FtpServerFactory sFtpServerFactory;

  /** 监听端口 */
  private static int sListenPort = -1;

  /** 用户管理器 */
  private static UserManager sUserManager;

  /** 用户信息列表 */
  private static Map<String, UserInfo> sUserInfos = new HashMap<>();

  /** Ftplet列表 */
  private static Map<String, Ftplet> sFtplets = new HashMap<>();

  /*
   * 构造函数
   */
  private FtpServer()
  {
  }

  /**
   * 启动服务器
   *
   * 使用默认的服务端口
   *
   * @see #startServer(int)
   *
   * @return true启动成功，否则失败
   */
  public static boolean startServer()
  {
    // Delegates with the default port 8123.
    return startServer(DefListenPort);
  }

  /**
   * 启动Ftp服务器
   *
   * @param listenPort 监听端口
   * @return true启动成功，否则失败
   */
  public static synchronized boolean startServer(int listenPort)
  {
    // Accepts ports 1 to 65534; 0, negative values and 65535 itself all fail the test.
    if (listenPort <= 0 || listenPort >= 65535)
      return false;

    // Only a server already running on the same port counts as started; asking for a different
    // port stops the old server and rebuilds it.
    if (sFtpServer != null && sListenPort == listenPort)
      return true;

    // An exception while stopping is ignored and the rebuild goes ahead anyway.
    if (sFtpServer != null)
    {
      try
      {
        sFtpServer.stop();
        sFtpServer = null;
        sUserManager = null;
      }
      catch (Exception e)
      {
      }
    }

    // A new factory on each start means the listener registered for an earlier port is not carried
    // over.
    sFtpServerFactory = new FtpServerFactory();

    PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
    // The new user manager starts empty, which is why the recorded users are saved into it below.
    sUserManager = userManagerFactory.createUserManager();
    sFtpServerFactory.setUserManager(sUserManager);
    // The shared Ftplet map is handed to the factory; addFtplet and deleteFtplet hand it over
    // again while this factory exists.
    sFtpServerFactory.setFtplets(sFtplets);

    ListenerFactory listenFactory = new ListenerFactory();
    listenFactory.setPort(listenPort);
    // A single listener is registered under the name "default".
    sFtpServerFactory.addListener("default", listenFactory.createListener());

    sFtpServer = sFtpServerFactory.createServer();
    if (sFtpServer == null)
    {
      sUserManager = null;
      return false;
    }

    // Saves every user recorded by addUser into the new manager, so accounts survive a stop and
    // start or a change of port.
    if (!sUserInfos.isEmpty())
    {
      for (UserInfo userInfo : sUserInfos.values())
      {
        try
        {
          sUserManager.save(userInfo.getBaseUser());
        }
        catch (Exception e)
        {
          // If any save fails, the server is discarded before it starts and false is returned.
          sFtpServer = null;
          sUserManager = null;
          return false;
        }
      }
    }

    try
    {
      sFtpServer.start();
      // The port is recorded only after a successful start, so the same-port shortcut above
      // matches only a started server.
      sListenPort = listenPort;
    }
    catch (Exception e)
    {
      sFtpServer = null;
      sUserManager = null;
      return false;
    }

    return true;
  }

  /**
   * 停止Ftp服务器
   *
   * @return true成功，否则失败
   */
  public static synchronized boolean stopServer()
  {
    // Stopping when no server exists counts as success.
    if (sFtpServer == null)
      return true;

    try
    {
      // Exceptions from stop are ignored and true is still returned; the user map is left as is,
      // so a later start registers the users again.
      sFtpServer.stop();
      sFtpServer = null;
      sUserManager = null;
    }
    catch (Exception e)
    {
    }

    return true;
  }

  /**
   * 添加用户
   *
   * @param name 用户名称
   * @param passwd 访问密码
   * @param homeDir 主目录
   * @param maxIdleTime 最大闲置时间，单位:秒
   * @param isEnabled 是否启用用户，true启用用户，用户才能访问，否则不能访问
   * @param canWrite 是否可写，true可写，false不可写
   * @return true成功，否则失败
   */
  public static synchronized boolean addUser(String name, String passwd, String homeDir, int maxIdleTime, boolean isEnabled, boolean canWrite)
  {
    // Rejects a null or empty name, password or home directory and a negative idle time; an idle
    // time of 0 is accepted.
    if (name == null || name.isEmpty() || passwd == null || passwd.isEmpty() ||
        homeDir == null || homeDir.isEmpty() || maxIdleTime < 0)
      return false;

    UserInfo userInfo = sUserInfos.get(name);
    if (userInfo != null)
    {
      // All six settings are compared; an identical request returns true without touching the
      // manager, while any difference deletes the old account so it is added again below.
      if (!name.equals(userInfo.name)||
        !passwd.equals(userInfo.passwd)||
        !homeDir.equals(userInfo.homeDir)||
        maxIdleTime != userInfo.maxIdleTime||
        isEnabled != userInfo.bEnable||
        canWrite != userInfo.bCanWrite)
      {
        try
        {
          // The manager is touched only while a server exists; otherwise only the map changes, and
          // startServer saves the users later.
          if (sFtpServer != null && sUserManager != null)
            sUserManager.delete(name);
          sUserInfos.remove(name);
        }
        catch (Exception e)
        {
          return false;
        }
      }
      else
      {
        return true;
      }
    }

    // 新用户或修改过用户
    try
    {
      // The map is updated only after a successful save, so a failed save leaves no record of the
      // user (a changed user's old record was already removed above).
      userInfo = new UserInfo(name, passwd, homeDir, maxIdleTime, isEnabled, canWrite);
      if (sFtpServer != null && sUserManager != null)
        sUserManager.save(userInfo.getBaseUser());
      sUserInfos.put(name, userInfo);
    }
    catch (Exception e)
    {
      return false;
    }

    return true;
  }

  /**
   * 删除用户
   *
   * @param name 用户名称
   * @return true成功，否则失败
   */
  public static synchronized boolean deleteUser(String name)
  {
    if (name == null || name.isEmpty())
      return false;

    UserInfo userInfo = sUserInfos.get(name);
    // An unknown name counts as success.
    if (userInfo == null)
      return true;

    try
    {
      if (sFtpServer != null && sUserManager != null)
        sUserManager.delete(name);
      // The map entry is removed only after the manager delete succeeds; on failure the user stays
      // recorded.
      sUserInfos.remove(name);
    }
    catch (Exception e)
    {
      return false;
    }

    return true;
  }

  /**
   * 添加Ftplet
   *
   * @param name Ftplet名称
   * @param ftplet Ftplet
   */
  public static synchronized void addFtplet(String name, Ftplet ftplet)
  {
    if (name == null || name.isEmpty() || ftplet == null)
      return;

    // Adding under an existing name replaces the previous Ftplet.
    sFtplets.put(name, ftplet);
    // The factory exists only after the first startServer call; before that, the map is handed
    // over when the server starts.
    if (sFtpServerFactory != null)
      sFtpServerFactory.setFtplets(sFtplets);
  }

  /**
   * 删除Ftplet
   *
   * @param name Ftplet名称
   */
  public static synchronized void deleteFtplet(String name)
  {
    if (name == null || name.isEmpty())
      return;

    sFtplets.remove(name);
    if (sFtpServerFactory != null)
      sFtpServerFactory.setFtplets(sFtplets);
  }
  
  /**
   * 获取会话当前工作目录的本地路径
   *
   * @param session Ftp会话
   * @return 工作目录，null获取失败
   */
  public static File getSessionWorkingDir(FtpSession session)
  {
    if (session == null)
      return null;
    try
    {
      FileSystemView fsf = session.getFileSystemView();
      FtpFile ftpFile = fsf.getWorkingDirectory();
      // 主目录
      String userHomeDir = session.getUser().getHomeDirectory();
      // 获取相对路径
      String path = ftpFile.getAbsolutePath();
      // 去除根目录，防止路径错误
      path = path.substring(1);
      
      // 组合成绝对路径
      File root = new File(userHomeDir);
      // Example: home directory /srv/ftp and working directory /docs/a give the relative path
      // docs/a and the local file /srv/ftp/docs/a.
      return new File(root, path);
    }
    catch (Exception e)
    {
    }

    // Reached for a null session or when any step above throws.
    return null;
  }

  /*
   * 用户信息内部类
   */
  private static final class UserInfo
  {
    /** 用户名称 */
    public final String name;

    /** 用户密码 */
    public final String passwd;

    /** 用户主目录 */
    public final String homeDir;

    /** 最大闲置时间 */
    public final int maxIdleTime;

    /** 是否可用 */
    public final boolean bEnable;

    /** 是否可写 */
    public final boolean bCanWrite;

    /**
     * 构造函数
     *
     * @param name 用户名称
     * @param passwd 访问密码
     * @param homeDir 主目录
     * @param maxIdleTime 最大闲置时间，单位:秒
     * @param isEnabled 是否启用用户，true启用用户，用户才能访问，否则不能访问
     * @param canWrite 是否可写，true可写，false不可写
     */
    public UserInfo(String name, String passwd, String homeDir, int maxIdleTime, boolean isEnabled, boolean canWrite)
    {
      // These stored values are what addUser compares to detect a changed account and what
      // startServer saves into a new user manager.
      this.name = name;
      this.passwd = passwd;
      this.homeDir = homeDir;
      this.maxIdleTime = maxIdleTime;
      this.bEnable = isEnabled;
      this.bCanWrite = canWrite;
    }

    /**
     * 获取基础用户对象
     *
     * @return 基础用户对象
     */
    public BaseUser getBaseUser()
    {
      // A new BaseUser is built on each call from the stored values.
      BaseUser user = new BaseUser();

      user.setHomeDirectory(this.homeDir);
      user.setName(this.name);
      user.setPassword(this.passwd);
      user.setMaxIdleTime(this.maxIdleTime);
      user.setEnabled(this.bEnable);
      // Only writable users get an authority list; for read-only users no authorities are set,
      // leaving BaseUser's default.
      if (this.bCanWrite)
      {
        List<Authority> authorities = new ArrayList<>();
        authorities.add(new WritePermission());
        user.setAuthorities(authorities);
      }

      return user;
    }
  }
}
