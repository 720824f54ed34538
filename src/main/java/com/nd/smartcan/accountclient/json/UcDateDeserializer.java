package com.nd.smartcan.accountclient.json;

import com.d.a.b.h;
import com.d.a.b.i;
import com.d.a.c.g_2;
import com.d.a.c.k_2;
import com.nd.smartcan.accountclient.DateFormats;
import com.nd.smartcan.log.Log2;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * 用户中心时间反序列化
 */
public class UcDateDeserializer extends k_2 {

    @Override
    public Object a(h jp, g_2 ctxt) throws IOException, i {
        return deserializeDate(jp, ctxt);
    }

    public Date deserializeDate(h jp, g_2 ctxt) throws IOException, i {
        String dateText = jp.t();
        Date date = null;
        try {
            //ISO标准格式时间
            date = DateFormats.isoFormat.parse(dateText);
        } catch (ParseException e) {
            Log2.debug("UcDateDeserializer", "deserialize:" + e.getMessage());
        }
        return date;
    }
}
