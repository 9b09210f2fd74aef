/*
 * Sends one stored report file for an Uploader. It reads the file's bytes, posts them with the
 * owner's networkClient, and turns the response into a boolean through owner.handleResponse.
 */
package app.report;

import java.io.File;
import java.io.FileInputStream;

class ReportFileCallback
  implements com.umeng.analytics.h.b
{
  final Uploader owner;

  ReportFileCallback(Uploader instance)
  {
    this.owner = instance;
  }

  public boolean b(File file)
  {
    FileInputStream input = null;
    byte[] data;
    try {
      input = new FileInputStream(file);
      data = StreamUtil.readBytes(input);
    }
    catch (Throwable t)
    {
      // close the stream, then let the original failure decide the result
      try {
        StreamUtil.close(input);
        throw t;
      }
      catch (Exception e) {
        return false;
      }
    }

    try {
      StreamUtil.close(input);
      byte[] result = this.owner.networkClient.post(data);
      // A null response counts as code 1. The result is true if alwaysDelete is set or the code is
      // anything but 1: for example, code 2 gives true, and code 1 gives false.
      int returnCode = result == null ? 1 : this.owner.handleResponse(result);
      if ((returnCode == 2) && (this.owner.storeHelper.i())) {
        this.owner.storeHelper.h();
      }
      if ((this.owner.alwaysDelete) || (returnCode != 1))
        return true;
      return false;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public void c(File file) {
    this.owner.storeHelper.g();
  }

  public void a(File file)
  {
  }
}
