package com.lanvovex.privatebackup;

import cloudserver.CloudServer;
import host.AndroidHost;
import phonedata.PhoneData;

import java.io.File;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;

/** The app's world for a test: the stand-in cloud server on the product asset's address, the phone-data stand-ins and the host. */
public class AppRule extends ExternalResource {
  public CloudServer server;
  public AndroidHost host;
  public File storage;

  @Override
  protected void before() throws Throwable {
    storage = Files.createTempDirectory("cloud").toFile();
    server = CloudServer.start(8443, storage, null);
    PhoneData.install();
    host = new AndroidHost();
  }

  @Override
  protected void after() {
    server.stop();
  }
}
