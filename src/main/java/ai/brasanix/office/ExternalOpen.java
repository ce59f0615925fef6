package ai.brasanix.office;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 외부 앱이 ACTION_VIEW/ACTION_SEND로 넘긴 문서를 cacheDir에 복사해 큐에 넣는다.
 */
final class ExternalOpen {
  /** 받을 수 있는 문서 확장자. */
  static final String[] SUPPORTED = {"hwpx", "hwp", "docx", "xlsx", "pdf", "pptx"};
  /** 복사 상한(200MB). */
  static final long MAX_BYTES = 200L << 20;
  /** 사용자 안내용 지원 형식 문구. */
  static final String LIST_MSG = "HWPX/HWP, DOCX, XLSX, PDF, PPTX 파일만 열 수 있습니다";
  /** 복사가 끝난 문서 대기열. */
  static final ConcurrentLinkedQueue<Item> QUEUE = new ConcurrentLinkedQueue<>();

  private static final Handler UI = new Handler(Looper.getMainLooper());

  static final class Item {
    final String id = UUID.randomUUID().toString();
    String name;
    String mime;
    long size;
    File file;
  }

  /** 외부 문서 복사본을 두는 cacheDir/external-open. */
  static File dir(Context ctx) {
    File d = new File(ctx.getCacheDir(), "external-open");
    d.mkdirs();
    return d;
  }

  /** 외부 파일 캐시 일괄 삭제. */
  static void cleanup(Context ctx) {
    File[] files = dir(ctx).listFiles();
    if (files == null) return;
    for (File f : files) f.delete();
  }

  static boolean isOpenIntent(Intent in) {
    if (in == null) return false;
    final String a = in.getAction();
    return Intent.ACTION_VIEW.equals(a) || Intent.ACTION_SEND.equals(a);
  }

  /** 로그를 남기고 UI 스레드에서 Toast를 띄운다. */
  static void toast(Context ctx, String msg) {
    Log.i("BrasanixOpen", "toast: " + msg);
    UI.post(() -> Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show());
  }

  /** 외부 intent에서 문서 URI 추출. VIEW는 data, SEND는 EXTRA_STREAM, 없으면 ClipData 첫 항목. */
  static Uri uriOf(Intent in) {
    if (Intent.ACTION_VIEW.equals(in.getAction())) return in.getData();
    Uri u =
        Build.VERSION.SDK_INT >= 33
            ? in.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
            : in.getParcelableExtra(Intent.EXTRA_STREAM);
    if (u == null && in.getClipData() != null && in.getClipData().getItemCount() > 0) {
      u = in.getClipData().getItemAt(0).getUri();
    }
    return u;
  }

  static String extOf(String name) {
    final int i = name.lastIndexOf('.');
    return i < 0 ? "" : name.substring(i + 1).toLowerCase(Locale.ROOT);
  }

  static boolean supported(String ext) {
    for (final String s : SUPPORTED) if (s.equals(ext)) return true;
    return false;
  }

  /** MIME→확장자. 모르는 MIME이면 빈 문자열. */
  static String extFromMime(String mime) {
    if (mime == null) return "";
    switch (mime.toLowerCase(Locale.ROOT)) {
      case "application/vnd.hancom.hwpx": case "application/hwp+zip": return "hwpx";
      case "application/x-hwp": case "application/vnd.hancom.hwp": case "application/haansofthwp": return "hwp";
      case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": return "docx";
      case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet": return "xlsx";
      case "application/vnd.openxmlformats-officedocument.presentationml.presentation": return "pptx";
      case "application/pdf": return "pdf";
      default: return "";
    }
  }

  /**
   * 문서 열기 intent면 백그라운드 스레드에서 파일을 복사해 큐에 넣고,
   * 성공 시 dispatch를 UI 스레드에 올린다.
   */
  static void handle(Context ctx, Intent intent, Runnable dispatch) {
    if (!isOpenIntent(intent)) return;
    final Uri uri = uriOf(intent);
    Log.i("BrasanixOpen", "intent " + intent.getAction() + " type=" + intent.getType() + " uri=" + uri);
    final String intentMime = intent.getType();
    if (uri == null) {
      toast(ctx, "열 수 있는 파일이 없습니다. 문서 파일을 공유해 주세요. (" + LIST_MSG + ")");
      return;
    }
    new Thread(() -> {
      File staged = null;
      try {
        String name = null;
        long size = -1;
        // 이름·크기 조회 실패는 거부하지 않고 아래 폴백으로 진행한다.
        if ("content".equals(uri.getScheme())) {
          try (Cursor c =
              ctx.getContentResolver()
                  .query(
                      uri,
                      new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                      null,
                      null,
                      null)) {
            if (c != null && c.moveToFirst()) {
              final int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
              if (ni >= 0 && !c.isNull(ni)) name = c.getString(ni);
              final int si = c.getColumnIndex(OpenableColumns.SIZE);
              if (si >= 0 && !c.isNull(si)) size = c.getLong(si);
            }
          } catch (Exception ignored) {
            // 이름 미확정 — 아래 폴백으로 진행
          }
        }
        if (name == null || name.isEmpty()) {
          name = uri.getLastPathSegment();
        }
        if (name == null || name.isEmpty()) name = "document";
        name = name.replaceAll("[\\\\/:*?\"<>|\\u0000-\\u001f]", "_");
        String ext = extOf(name);
        if (!supported(ext)) {
          // 확장자가 없거나 미지원이면 intent MIME으로 확장자를 보정한다.
          String fromMime = extFromMime(intentMime);
          if (!fromMime.isEmpty()) {
            name = name + "." + fromMime;
            ext = fromMime;
          }
        }
        if (!supported(ext)) {
          toast(ctx, "지원하지 않는 형식입니다: " + name + " (" + LIST_MSG + ")");
          return;
        }
        if (size > MAX_BYTES) {
          toast(ctx, "파일이 너무 큽니다(최대 200MB): " + name);
          return;
        }
        final Item item = new Item();
        item.name = name;
        item.mime = intentMime;
        staged = new File(dir(ctx), item.id + ".bin");
        // 복사하며 크기를 세고, 상한 초과 시 즉시 폐기한다.
        long copied = 0;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(staged)) {
          if (in == null) throw new IOException("openInputStream null");
          final byte[] buf = new byte[64 * 1024];
          int n;
          while ((n = in.read(buf)) > 0) {
            copied += n;
            if (copied > MAX_BYTES) {
              staged.delete();
              staged = null;
              toast(ctx, "파일이 너무 큽니다(최대 200MB): " + name);
              return;
            }
            out.write(buf, 0, n);
          }
        }
        if (copied == 0) {
          staged.delete();
          staged = null;
          toast(ctx, "빈 파일입니다: " + name);
          return;
        }
        item.size = copied;
        item.file = staged;
        staged = null;
        QUEUE.add(item);
        Log.i("BrasanixOpen", "queued " + name + " " + copied + " bytes");
        UI.post(dispatch);
      } catch (SecurityException e) {
        if (staged != null) staged.delete();
        toast(ctx, "파일을 읽을 권한이 없습니다. 파일 관리자나 공유 기능에서 다시 열어 주세요.");
      } catch (Exception e) {
        if (staged != null) staged.delete();
        toast(ctx, "파일을 읽지 못했습니다: " + e.getMessage());
      }
    }, "brasanix-external-open").start();
  }
}
