/*
 * Static helpers that turn dates into text and back, either in the device's medium date style or
 * in a caller-given pattern, and that shift dates by days or hours through Calendar.
 */
package br.com.quarador.comum.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtilities {

    public static final Locale BRASIL = new Locale("pt", "BR");


    public static String formatarData(Date date) {
        // Uses the default locale, so the output text differs between devices.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    public static Date dataFormatada(String date) throws ParseException{
        return DateFormat.getDateInstance(DateFormat.MEDIUM).parse(date);
    }

    public static String stringFromDate(Date data, String formato) {
        SimpleDateFormat df = new SimpleDateFormat(formato, Locale.ENGLISH);
        return df.format(data);
    }

    public static Date dateFromString(String data, String formato) {
        SimpleDateFormat df = new SimpleDateFormat(formato, Locale.ENGLISH);
        Date date = null;

        try {
            // A parse failure is swallowed, so callers get null and must check for it.
            date = df.parse(data);
        } catch (ParseException ignored) { }

        return date;
    }

    /**
     * Round-tripping through "dd/MM/yyyy" drops the time, giving today at midnight in the default
     * time zone.
     */
    public static Date dateWithoutTime() {
        return dateFromString(stringFromDate(new Date(), "dd/MM/yyyy"), "dd/MM/yyyy");
    }

    public static Date adicionarDias(Date data, int dias) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(data);
        // Calendar.add rolls over months and years: Jan 30 plus 3 days gives Feb 2; negative dias
        // go back.
        cal.add(Calendar.DAY_OF_MONTH, dias);
        return cal.getTime();
    }

    public static Date adicionarHoras(Date data, int horas) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(data);
        // add with HOUR moves the instant by whole hours, like HOUR_OF_DAY; 23:00 plus 2 becomes
        // 01:00 the next day.
        cal.add(Calendar.HOUR, horas);
        return cal.getTime();
    }

}
