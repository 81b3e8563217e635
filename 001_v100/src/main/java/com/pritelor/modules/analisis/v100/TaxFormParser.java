/*
 * Reads a tax declaration from a PDF or an Excel workbook and returns a ParsedForm holding the
 * form type ("103" or "104"), fiscal year and month, taxpayer number, box code to amount map, and
 * a hash used to spot repeat imports. PDFs are turned into position-sorted text, and boxes are cut
 * from that text line by line. For workbooks, boxes are read from cell neighbours, and the cell
 * text is joined so the same detectors can run over it. Each detector tries its patterns in a
 * fixed order, and the first hit wins. validateParsed then rejects a result with an out-of-range
 * period or fewer than two boxes.
 */
package com.pritelor.modules.analisis.v100;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

final class TaxFormParser {
    /**
     * boxes keeps the order in which codes were first found, and contentHash is the value checked
     * for duplicates per company.
     */
    record ParsedForm(String formType,int fiscalYear,int fiscalMonth,String ruc,Map<String,Double> boxes,Path path,String contentHash) {
        public String getFormType(){return formType;} public int getFiscalYear(){return fiscalYear;} public int getFiscalMonth(){return fiscalMonth;} public String getRuc(){return ruc;}
        public Map<String,Double> getBoxes(){return boxes;} public Path getPath(){return path;} public String getContentHash(){return contentHash;}
    }

    /**
     * The captured obligation code alone decides between form 103 and form 104.
     */
    private static final Pattern obligationPattern=Pattern.compile("(?i)OBLIGACI[ÓO]N\\s+TRIBUTARIA\\s*:\\s*(1031|2011)\\b");
    private static final Pattern identificationPattern=Pattern.compile("(?i)IDENTIFICACI[ÓO]N\\s*:\\s*(\\d{13})");
    /**
     * Matches a 13-digit run that is not part of a longer number.
     */
    private static final Pattern rucPattern=Pattern.compile("(?<!\\d)(\\d{13})(?!\\d)");
    /**
     * Labelled period patterns, tried first over the full text, and each one yields a year and a
     * month.
     */
    private static final Pattern fiscalPeriodNamePattern=Pattern.compile("(?i)PER[IÍ]ODO\\s+FISCAL\\s*:\\s*(ENERO|FEBRERO|MARZO|ABRIL|MAYO|JUNIO|JULIO|AGOSTO|SEPTIEMBRE|SETIEMBRE|OCTUBRE|NOVIEMBRE|DICIEMBRE)\\s+(20\\d{2})");
    private static final Pattern periodMonthYearPattern=Pattern.compile("(?i)PER[IÍ]ODO(?:\\s+FISCAL)?\\s*:\\s*(0?[1-9]|1[0-2])\\s*[/\\-]\\s*(20\\d{2})");
    private static final Pattern periodYearMonthPattern=Pattern.compile("(?i)PER[IÍ]ODO(?:\\s+FISCAL)?\\s*:\\s*(20\\d{2})\\s*[/\\-]\\s*(0?[1-9]|1[0-2])(?!\\d)");
    /**
     * Needs a two-digit month, so "decl_2023-07.pdf" gives 2023 and 7, while "2023-7" does not
     * match.
     */
    private static final Pattern fileNamePeriodPattern=Pattern.compile("(?<!\\d)(20\\d{2})[-_ .](0[1-9]|1[0-2])(?!\\d)");
    private static final Pattern monthNameYearPattern=Pattern.compile("(?i)\\b(ENERO|FEBRERO|MARZO|ABRIL|MAYO|JUNIO|JULIO|AGOSTO|SEPTIEMBRE|SETIEMBRE|OCTUBRE|NOVIEMBRE|DICIEMBRE)\\s+(20\\d{2})\\b");
    private static final Pattern monthYearPattern=Pattern.compile("(?<!\\d)(0?[1-9]|1[0-2])\\s*[/\\-]\\s*(20\\d{2})(?!\\d)");
    private static final Pattern yearMonthPattern=Pattern.compile("(?<!\\d)(20\\d{2})\\s*[/\\-]\\s*(0?[1-9]|1[0-2])(?!\\d)");
    /**
     * A code may not touch digits, dots or commas, so fragments of "1.234,56" are never taken as
     * box codes.
     */
    private static final Pattern boxCodePattern=Pattern.compile("(?<![\\d.,])(\\d{3,4})(?![\\d.,])");
    /**
     * Allows a sign, parentheses and any mix of '.' and ',' separators, leaving the meaning of
     * each separator to parseAmount.
     */
    private static final Pattern amountPattern=Pattern.compile("[-+]?\\(?\\d+(?:[.,]\\d+)*\\)?");
    private static final Map<String,Integer> months=Map.ofEntries(Map.entry("ENERO",1),Map.entry("FEBRERO",2),Map.entry("MARZO",3),Map.entry("ABRIL",4),Map.entry("MAYO",5),Map.entry("JUNIO",6),Map.entry("JULIO",7),Map.entry("AGOSTO",8),Map.entry("SEPTIEMBRE",9),Map.entry("SETIEMBRE",9),Map.entry("OCTUBRE",10),Map.entry("NOVIEMBRE",11),Map.entry("DICIEMBRE",12));

    /**
     * The extension check ignores case, so ".PDF" and ".Xlsx" are accepted.
     */
    ParsedForm parseFile(Path path) throws Exception {
        String name=path.getFileName().toString().toLowerCase(Locale.ROOT);
        if(name.endsWith(".pdf")) return readPdf(path);
        if(name.endsWith(".xls")||name.endsWith(".xlsx")||name.endsWith(".xlsm")) return readSpreadsheet(path);
        throw new IllegalArgumentException("Formato no soportado. Use PDF, XLS, XLSX o XLSM.");
    }

    private ParsedForm readPdf(Path path) throws Exception {
        String text;
        try(PDDocument doc=Loader.loadPDF(path.toFile())){
            PDFTextStripper stripper=new PDFTextStripper();
            // Sorting by position keeps a box code and its value on one text line, which
            // extractBoxes depends on.
            stripper.setSortByPosition(true);
            text=stripper.getText(doc);
        }
        String type=detectFormType(text); int[] period=detectPeriod(text,path); String ruc=detectRuc(text);
        Map<String,Double> boxes=extractBoxes(text); validateParsed(type,period,boxes,path);
        // The hash covers extracted text, not bytes, so two files with the same text count as one
        // import.
        return new ParsedForm(type,period[0],period[1],ruc,boxes,path,contentHash(text));
    }

    private ParsedForm readSpreadsheet(Path path) throws Exception {
        // Locale.US formatting renders cells as displayed, so parseAmount sees text such as
        // "1,234.50".
        StringBuilder textBuilder=new StringBuilder(); Map<String,Double> boxes=new LinkedHashMap<>(); DataFormatter fmt=new DataFormatter(Locale.US);
        try(InputStream in=Files.newInputStream(path); Workbook wb=WorkbookFactory.create(in)){
            for(Sheet sheet:wb){
                for(Row row:sheet){
                    // getFirstCellNum is -1 for a row without cells, so the start is clamped to 0.
                    List<String> cells=new ArrayList<>(); int first=row.getFirstCellNum()<0?0:row.getFirstCellNum();
                    // Missing cells become "", so list positions follow column positions for the
                    // neighbour search below.
                    for(int c=first;c<=Math.max(row.getLastCellNum(),0);c++){ Cell cell=row.getCell(c); String val=cell==null?"":fmt.formatCellValue(cell).trim(); cells.add(val); if(!val.isBlank()) textBuilder.append(val).append(' ');}
                    // A 3-4 digit code takes the first amount found in the next six cells. An amount in the
                    // cell right after its code is not read as a code itself.
                    for(int i=0;i<cells.size();i++){ String code=cells.get(i).trim(); if(code.matches("\\d{3,4}") && !code.matches("20\\d{2}")){ for(int j=i+1;j<Math.min(cells.size(), i+7);j++){ Double amount=parseAmount(cells.get(j)); if(amount!=null){ boxes.put(code,amount); if(j==i+1) i=j; break; } } } }
                    // One line per row gives the text detectors the same row boundaries a PDF line
                    // would.
                    textBuilder.append('\n');
                }
            }
        }
        String text=textBuilder.toString(); String type=detectFormType(text); int[] period=detectPeriod(text,path); String ruc=detectRuc(text); validateParsed(type,period,boxes,path);
        // Workbooks are hashed over their raw bytes, so re-saving an otherwise unchanged file
        // yields a new hash.
        return new ParsedForm(type,period[0],period[1],ruc,boxes,path,fileSha256(path));
    }

    private String detectFormType(String text){
        Matcher m=obligationPattern.matcher(text);
        // Obligation code 1031 maps to "103", and the only other accepted code, 2011, maps to
        // "104".
        if(m.find()) return "1031".equals(m.group(1))?"103":"104";
        // Accents are stripped and the text uppercased, so "Declaración de IVA" matches the plain
        // phrase.
        String u=stripAccents(text).toUpperCase(Locale.ROOT);
        if(u.contains("FORMULARIO 103") || u.contains("DECLARACION DE RETENCIONES EN LA FUENTE")) return "103";
        if(u.contains("FORMULARIO 104") || u.contains("DECLARACION DE IVA") || u.contains("DECLARACION DEL IMPUESTO AL VALOR AGREGADO")) return "104";
        throw new IllegalArgumentException("No se pudo identificar si el archivo corresponde al Formulario 103 o 104.");
    }

    private String detectRuc(String text){
        Matcher m=identificationPattern.matcher(text);
        if(m.find()) return m.group(1);
        Matcher all=rucPattern.matcher(text);
        while(all.find()){
            String value=all.group(1);
            // Returns the first 13-digit number ending in "001", and "" when neither pattern finds
            // one.
            if(value.endsWith("001")) return value;
        }
        return "";
    }

    private int[] detectPeriod(String text,Path path){
        Matcher fiscal=fiscalPeriodNamePattern.matcher(text);
        // Results are {year, month}. SETIEMBRE and SEPTIEMBRE both map to 9.
        if(fiscal.find()){
            String month=stripAccents(fiscal.group(1)).toUpperCase(Locale.ROOT); Integer number=months.get(month); if(number!=null) return new int[]{Integer.parseInt(fiscal.group(2)),number};
        }
        Matcher fiscalNumber=periodMonthYearPattern.matcher(text);
        if(fiscalNumber.find()) return new int[]{Integer.parseInt(fiscalNumber.group(2)),Integer.parseInt(fiscalNumber.group(1))};
        fiscalNumber=periodYearMonthPattern.matcher(text);
        if(fiscalNumber.find()) return new int[]{Integer.parseInt(fiscalNumber.group(1)),Integer.parseInt(fiscalNumber.group(2))};

        // Non-breaking spaces become plain spaces so that "PERIODO FISCAL" is found in PDF text.
        String flat=stripAccents(text).toUpperCase(Locale.ROOT).replace('\u00A0',' ');
        int idx=flat.indexOf("PERIODO FISCAL");
        if(idx>=0){
            // The window covers 900 characters after the label, which reaches a month and year
            // laid out in a separate column.
            String window=flat.substring(idx,Math.min(flat.length(),idx+900));
            Matcher monthName=monthNameYearPattern.matcher(window);
            if(monthName.find()){ Integer number=months.get(monthName.group(1).toUpperCase(Locale.ROOT)); if(number!=null) return new int[]{Integer.parseInt(monthName.group(2)),number}; }
            Matcher number=monthYearPattern.matcher(window); if(number.find()) return new int[]{Integer.parseInt(number.group(2)),Integer.parseInt(number.group(1))};
            number=yearMonthPattern.matcher(window); if(number.find()) return new int[]{Integer.parseInt(number.group(1)),Integer.parseInt(number.group(2))};
        }
        // After that, only the first 1800 characters are searched, so a date deeper in the body is
        // not taken as the period.
        String head=flat.substring(0,Math.min(flat.length(),1800));
        Matcher monthName=monthNameYearPattern.matcher(head);
        if(monthName.find()){ Integer number=months.get(monthName.group(1).toUpperCase(Locale.ROOT)); if(number!=null) return new int[]{Integer.parseInt(monthName.group(2)),number}; }
        Matcher number=monthYearPattern.matcher(head); if(number.find()) return new int[]{Integer.parseInt(number.group(2)),Integer.parseInt(number.group(1))};
        number=yearMonthPattern.matcher(head); if(number.find()) return new int[]{Integer.parseInt(number.group(1)),Integer.parseInt(number.group(2))};
        // The file name is the last resort and is used only when no text pattern matched.
        Matcher file=fileNamePeriodPattern.matcher(path.getFileName().toString());
        if(file.find()) return new int[]{Integer.parseInt(file.group(1)),Integer.parseInt(file.group(2))};
        throw new IllegalArgumentException("No se pudo identificar el período fiscal dentro de la declaración. El lector admite el formato SRI aunque la etiqueta y el mes/año aparezcan separados por columnas.");
    }

    private Map<String,Double> extractBoxes(String text){
        // Carriage returns and runs of newlines are collapsed, so blank lines produce no work.
        String[] lines=text.replace('\r','\n').split("\\n+"); Map<String,Double> out=new LinkedHashMap<>();
        for(String line:lines){
            String normalized=line.trim();
            List<NumberMatch> codes=new ArrayList<>();
            Matcher m=boxCodePattern.matcher(normalized);
            while(m.find()){
                String code=m.group(1);
                // Four-digit values 2000-2099 are treated as years and skipped as codes.
                if(code.matches("20\\d{2}")) continue;
                // A number right after a code is that code's amount, as in "301 500 302 10".
                if(!codes.isEmpty()&&normalized.substring(codes.get(codes.size()-1).getEnd(),m.start()).isBlank()) continue;
                codes.add(new NumberMatch(code,m.start(),m.end()));
            }
            for(int i=0;i<codes.size();i++){
                NumberMatch current=codes.get(i);
                // An amount is searched only between this code and the next one. For example, "301
                // 1.234,56 302 10" gives 301 = 1234.56 and 302 = 10.
                int segmentEnd=i+1<codes.size()?codes.get(i+1).getStart():normalized.length();
                String tail=normalized.substring(current.getEnd(),segmentEnd);
                Matcher am=amountPattern.matcher(tail);
                if(am.find()){
                    Double amount=parseAmount(am.group());
                    // A code seen again on a later line overwrites the earlier amount.
                    if(amount!=null) out.put(current.getText(),amount);
                }
            }
        }
        return out;
    }

    private record NumberMatch(String text,int start,int end) {
        public String getText(){return text;} public int getStart(){return start;} public int getEnd(){return end;}
    }

    private Double parseAmount(String raw){
        if(raw==null) return null; String value=raw.trim(); if(value.isBlank()||!value.matches(".*\\d.*")) return null;
        // A sign is recognized from a leading '-' or from surrounding parentheses, so "(50)" gives
        // -50.
        boolean negative=value.startsWith("-")||(value.startsWith("(")&&value.endsWith(")"));
        value=value.replaceAll("[^0-9,.]",""); if(value.isBlank()) return null;
        // The last separator counts as decimal only when at most two digits follow it. "1.234,56"
        // has its last separator at index 5 with 2 digits after it and becomes 1234.56, while
        // "1,234" has 3 digits after it and becomes 1234.
        int last=Math.max(value.lastIndexOf('.'),value.lastIndexOf(',')), decimals=value.length()-last-1; String normalized;
        if(last>=0&&decimals<=2){ normalized=value.substring(0,last).replace(".","").replace(",","")+"."+value.substring(last+1).replace(".","").replace(",",""); }
        else normalized=value.replace(".","").replace(",","");
        try{double n=Double.parseDouble(normalized); return negative?-n:n;}catch(Exception ex){return null;}
    }

    private void validateParsed(String type,int[] period,Map<String,Double> boxes,Path path){
        // The year must be at least 2000 and the month must be 1-12.
        if(type==null||period[0]<2000||period[1]<1||period[1]>12) throw new IllegalArgumentException("Datos de declaración incompletos: "+path.getFileName());
        // Fewer than two boxes is rejected, which catches scanned PDFs that yield almost no text.
        if(boxes.size()<2) throw new IllegalArgumentException("No se detectaron suficientes casilleros numéricos en "+path.getFileName()+". Revise que el PDF contenga texto o use XLS/XLSX.");
    }

    private String stripAccents(String text){ return Normalizer.normalize(text==null?"":text,Normalizer.Form.NFD).replaceAll("\\p{M}",""); }
    /**
     * Whitespace runs collapse to one space, so spacing differences between extractions do not
     * change the hash.
     */
    private String contentHash(String text) throws Exception { String normalized=(text==null?"":text).replace('\u00A0',' ').replaceAll("\\s+"," ").trim(); MessageDigest d=MessageDigest.getInstance("SHA-256"); return HexFormat.of().formatHex(d.digest(normalized.getBytes(StandardCharsets.UTF_8))); }
    /**
     * The file is read in 64 KB chunks, so its size does not affect memory use.
     */
    private String fileSha256(Path path) throws Exception { MessageDigest d=MessageDigest.getInstance("SHA-256"); try(InputStream in=Files.newInputStream(path)){byte[] b=new byte[65536];int n;while((n=in.read(b))>0)d.update(b,0,n);} return HexFormat.of().formatHex(d.digest()); }
}
