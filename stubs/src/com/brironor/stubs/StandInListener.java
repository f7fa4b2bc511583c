package com.brironor.stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Runs the stand-in server (StandInServer) around the tests: surefire registers this listener
 * (pom.xml, property "listener") outside Robolectric's sandbox. The data folder is
 * -Dbrironor.stub.data; it is emptied first, so a run starts with no version.json, app.apk or
 * mailbox.jsonl. A test that needs version.json or app.apk writes it into
 * System.getProperty("brironor.stub.data") and deletes it after: server and state last the whole run.
 */
public class StandInListener extends RunListener {
  @Override
  public void testRunStarted(Description description) throws Exception {
    Path data = Path.of(System.getProperty("brironor.stub.data", "target/stubs/data"));
    if (Files.isDirectory(data)) {
      try (Stream<Path> files = Files.list(data)) {
        for (Path f : (Iterable<Path>) files::iterator) Files.delete(f);
      }
    }
    StandInServer.start(data);
  }

  @Override
  public void testRunFinished(Result result) throws Exception {
    StandInServer.stop();
  }
}
