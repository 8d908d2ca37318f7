package com.gardevik.cp.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*
 * 事件处理器需要继承DefaultHandler
 */
public class MyDefaultHandler extends DefaultHandler {
    private List<Map<String, String>> mNodeList;// 集合，用来存放所有节点
    private Map<String, String> mNodeMap;// 存放每个节点信息
    private String mNodeName;
    private StringBuilder sb;


    // 获得解析出来的数据
    public List<Map<String, String>> getNodeList() {
        return mNodeList;
    }

    /**
     * Clearing also empties any list already returned by getNodeList().
     */
    public void onDestroy() {
        if (mNodeList != null) {
            mNodeList.clear();
            mNodeList = null;
        }
        if (mNodeMap != null) {
            mNodeMap.clear();
            mNodeMap = null;
        }
        mNodeName = null;
        sb = null;
    }


    @Override
    public void startDocument() throws SAXException {
        // A new list for each parse; before the first parse getNodeList() returns null.
        mNodeList = new ArrayList<Map<String, String>>();
    }


    @Override
    public void endDocument() throws SAXException {
    }


    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {

        // Icon text can arrive in several characters() calls, so it is gathered in sb until its
        // end tag or the next element start.
        if ("SoftwareIcon".equals(localName) || "SoftwareIcon".equals(qName)
                || "IconFile".equals(localName) || "IconFile".equals(qName)) {
            sb = new StringBuilder();
        } else if (sb != null && mNodeMap != null && (
                !"SoftwareIcon".equals(localName) && "SoftwareIcon".equals(mNodeName)
                        || !"IconFile".equals(localName) && "IconFile".equals(mNodeName))) {
            // 图标内容收集完毕，存入节点
            mNodeMap.put(mNodeName, sb.toString());
            // The icon text is only known here; its element's map was already put in the list at
            // its start.
            sb = null;
            mNodeName = null;
        }

        // qName is preferred; if both names are blank, the previous mNodeName stays.
        if (qName != null && !qName.trim().equals("")) {
            mNodeName = qName;
        } else if (localName != null && !localName.trim().equals("")) {
            mNodeName = localName;
        }
        if (mNodeName != null && !mNodeName.trim().equals("")) {
            mNodeMap = new HashMap<String, String>();
            // Remark and Notice maps are not listed here; characters() lists them once they have
            // text.
            if (!"Remark".equals(mNodeName) && !"Notice".equals(mNodeName)) {
                mNodeMap.put(mNodeName, mNodeName);//某些重要节点通过添加属性名称来标识
            }
            for (int i = 0; i < attributes.getLength(); i++) {
                if (attributes.getQName(i) != null
                        && !attributes.getQName(i).trim().equals("")) {
                    mNodeMap.put(attributes.getQName(i), attributes.getValue(i));
                } else if (attributes.getLocalName(i) != null
                        && !attributes.getLocalName(i).trim().equals("")) {
                    mNodeMap.put(attributes.getLocalName(i), attributes.getValue(i));
                }
            }
            if (!"Remark".equals(mNodeName) && !"Notice".equals(mNodeName)) {
                mNodeList.add(mNodeMap);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Icon nodes keep their state after their end tag so that later text and the next start
        // tag can still complete them.
        if (!"SoftwareIcon".equals(mNodeName) && !"IconFile".equals(mNodeName)) {
            mNodeMap = null;
            mNodeName = null;
        } else {
            // Any closing tag while still in an icon node stores the icon text gathered so far.
            if (sb != null) {
                mNodeMap.put(mNodeName, sb.toString());
            }
        }

    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        String result = new String(ch, start, length);
        // Whitespace-only text between tags is ignored.
        if (mNodeMap != null && mNodeName != null && !result.trim().equals("")
                && length > 0) {
            if ("SoftwareIcon".equals(mNodeName) || "IconFile".equals(mNodeName)) {
                if (sb != null) {
                    sb.append(result);
                    return;
                }
            }
            String prev = mNodeMap.get(mNodeName);
            if (prev == null) {
                mNodeMap.put(mNodeName, result);
                // Remark and Notice maps are listed with their first text.
                mNodeList.add(mNodeMap);
            } else {
                // The placeholder set at element start is replaced; later chunks are appended.
                mNodeMap.put(mNodeName, prev == mNodeName ? result : prev + result);
            }

        }
    }
}
