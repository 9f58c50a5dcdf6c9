// Stand-in for the app's two servers (home library API and kiosk store API), run locally; see LocalServer.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Builds the served files at run time: placeholder images, PDF, EPUB, FB2, audiobook zip. */
final class BookFiles {
    private static final int PDF_LINE_CHARS = 60;
    private static final int PDF_PAGE_LINES = 34;

    private BookFiles() {
    }

    /** A placeholder picture: a solid background with one circle, both colours taken from the key. */
    static byte[] png(int width, int height, String key) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        float hue = (key.hashCode() & 0xffff) / 65536f;
        g.setColor(Color.getHSBColor(hue, 0.45f, 0.85f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.getHSBColor(hue + 0.5f, 0.6f, 0.6f));
        int d = Math.min(width, height) / 2;
        g.fillOval((width - d) / 2, (height - d) / 2, d, d);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A PDF with the title on its first page and the chapters after it, in Helvetica. */
    static byte[] pdf(String title, String author, Data.Text text) {
        List<List<String>> pages = new ArrayList<>();
        List<String> first = new ArrayList<>();
        first.add(title);
        first.add(author);
        pages.add(first);
        for (Data.Chapter chapter : text.chapters) {
            List<String> lines = new ArrayList<>();
            lines.add(chapter.title);
            lines.add("");
            for (String paragraph : Data.Text.paragraphs(chapter.body)) {
                lines.addAll(wrap(paragraph));
                lines.add("");
            }
            for (int i = 0; i < lines.size(); i += PDF_PAGE_LINES) {
                pages.add(lines.subList(i, Math.min(lines.size(), i + PDF_PAGE_LINES)));
            }
        }

        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages.size(); i++) {
            StringBuilder content = new StringBuilder("BT /F1 12 Tf 16 TL 40 550 Td\n");
            for (String line : pages.get(i)) {
                content.append('(').append(pdfString(line)).append(") '\n");
            }
            content.append("ET\n");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 595] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "endstream");
        }

        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static List<String> wrap(String paragraph) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : paragraph.split("\\s+")) {
            if (line.length() > 0 && line.length() + 1 + word.length() > PDF_LINE_CHARS) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        lines.add(line.toString());
        return lines;
    }

    /** Standard fonts here cover Latin only; any other character is written as "?". */
    private static String pdfString(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                out.append('\\').append(c);
            } else {
                out.append(c >= 32 && c < 127 ? c : '?');
            }
        }
        return out.toString();
    }

    /** An EPUB 2: mimetype, META-INF/container.xml, an OPF with its spine, an NCX table of contents and one XHTML file a chapter. */
    static byte[] epub(String id, String title, String author, String lang, Data.Text text) {
        String uid = "urn:stubserver:" + id;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry entry = new ZipEntry("mimetype");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(mimetype);
            zip.closeEntry();

            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>\n"
                    + "</container>\n");

            StringBuilder manifest = new StringBuilder("<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n");
            StringBuilder spine = new StringBuilder();
            StringBuilder navMap = new StringBuilder();
            for (int i = 1; i <= text.chapters.size(); i++) {
                Data.Chapter chapter = text.chapters.get(i - 1);
                String file = "chapter" + i + ".xhtml";
                manifest.append("<item id=\"chapter").append(i).append("\" href=\"").append(file).append("\" media-type=\"application/xhtml+xml\"/>\n");
                spine.append("<itemref idref=\"chapter").append(i).append("\"/>\n");
                navMap.append("<navPoint id=\"navPoint").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>")
                        .append(Xml.escape(chapter.title)).append("</text></navLabel><content src=\"").append(file).append("\"/></navPoint>\n");
                StringBuilder body = new StringBuilder();
                for (String paragraph : Data.Text.paragraphs(chapter.body)) {
                    body.append("<p>").append(Xml.escape(paragraph)).append("</p>\n");
                }
                put(zip, "OEBPS/" + file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n"
                        + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"" + lang + "\"><head><title>" + Xml.escape(chapter.title)
                        + "</title></head>\n<body>\n<h1>" + Xml.escape(chapter.title) + "</h1>\n" + body + "</body></html>\n");
            }
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bookid\">\n"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\">\n"
                    + "<dc:title>" + Xml.escape(title) + "</dc:title>\n<dc:creator opf:role=\"aut\">" + Xml.escape(author) + "</dc:creator>\n"
                    + "<dc:language>" + lang + "</dc:language>\n<dc:identifier id=\"bookid\">" + uid + "</dc:identifier>\n</metadata>\n"
                    + "<manifest>\n" + manifest + "</manifest>\n<spine toc=\"ncx\">\n" + spine + "</spine>\n</package>\n");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n"
                    + "<head><meta name=\"dtb:uid\" content=\"" + uid + "\"/><meta name=\"dtb:depth\" content=\"1\"/>"
                    + "<meta name=\"dtb:totalPageCount\" content=\"0\"/><meta name=\"dtb:maxPageNumber\" content=\"0\"/></head>\n"
                    + "<docTitle><text>" + Xml.escape(title) + "</text></docTitle>\n<navMap>\n" + navMap + "</navMap>\n</ncx>\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** A FictionBook 2 file: the title and author, then one section a chapter. */
    static byte[] fb2(String title, String author, String lang, Data.Text text) {
        StringBuilder fb2 = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\">\n")
                .append("<description><title-info><author><last-name>").append(Xml.escape(author)).append("</last-name></author><book-title>")
                .append(Xml.escape(title)).append("</book-title><lang>").append(lang).append("</lang></title-info></description>\n<body>\n");
        for (Data.Chapter chapter : text.chapters) {
            fb2.append("<section><title><p>").append(Xml.escape(chapter.title)).append("</p></title>\n");
            for (String paragraph : Data.Text.paragraphs(chapter.body)) {
                fb2.append("<p>").append(Xml.escape(paragraph)).append("</p>\n");
            }
            fb2.append("</section>\n");
        }
        return fb2.append("</body>\n</FictionBook>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * An audiobook archive: Info.xml (AudioBook, MetaInfo, then one Chapter element a chapter)
     * and one WAV tone a chapter under Content/Audio/, a second for every 200 characters of text.
     */
    static byte[] ash(String title, String author, Data.Text text) {
        StringBuilder info = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<AudioBook>\n<MetaInfo><Name>")
                .append(Xml.escape(title)).append("</Name><Author>").append(Xml.escape(author)).append("</Author></MetaInfo>\n");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 1; i <= text.chapters.size(); i++) {
                Data.Chapter chapter = text.chapters.get(i - 1);
                String file = String.format(Locale.ROOT, "%02d.wav", i);
                info.append("<Chapter><ID>").append(i).append("</ID><Name>").append(Xml.escape(chapter.title))
                        .append("</Name><Content><Audio><FileName>").append(file).append("</FileName></Audio></Content></Chapter>\n");
                zip.putNextEntry(new ZipEntry("Content/Audio/" + file));
                zip.write(wav(Math.max(1, chapter.body.length() / 200), 220 * (i + 1)));
                zip.closeEntry();
            }
            info.append("</AudioBook>\n");
            put(zip, "Info.xml", info.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** A mono 16-bit 8 kHz sine tone. */
    static byte[] wav(int seconds, int frequency) {
        int rate = 8000;
        int samples = rate * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        wav.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (Math.sin(2 * Math.PI * frequency * i / rate) * 8000));
        }
        return wav.array();
    }

    private static void put(ZipOutputStream zip, String name, String content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
