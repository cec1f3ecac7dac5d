/*
 * Groups contacts into metacontacts and remembers those groupings across runs. Each alias record
 * holds the UIDs that belong together, an optional display name and, once a matching contact
 * arrives, the live metacontact. addContact consults these records, so contacts with a stored UID
 * join the same metacontact. notifyMetacontactChanged rewrites a record from its metacontact's
 * current contents, and save() then writes all records as an encrypted XML file, after a short
 * debounce and on a background task; load() reads that file back. load() only fills the alias
 * records, so it has to run before contacts are added for stored groupings to take effect.
 */
package com.cylatra.kernel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.cylatra.app.Application;
import com.cylatra.util.Debug;
import com.cylatra.util.EventDispatcher;
import com.cylatra.util.GeneralUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class MetacontactBuilder extends EventDispatcher<MetacontactBuilder.Listener> implements Iterable<Metacontact> {

    private static final String ALIASES = "aliases";
    private static final String NAME_ATTR = "name";
    private static final String ALIAS_TAG = "alias";
    private static final String UID_TAG = "uid";
    /**
     * Milliseconds save() waits before writing; each new call within this window restarts the
     * wait.
     */
    private static final int DELAY_TO_SAVE = 200;

    private boolean autoMerge = false;
    /**
     * Returned as is by getMetacontacts() and iterator(), so callers see, and can change, the live
     * list.
     */
    private List<Metacontact> metacontacts = new LinkedList<Metacontact>();

    public MetacontactBuilder() {
    }

    /**
     * Iterates over a copy because remove() deletes from metacontacts during the loop. Every
     * metacontact left non-empty gets dispatchChanged(), not only the one that held the contact,
     * while one emptied by the removal is dropped along with its alias record.
     */
    public void removeContact(Contact contact) {
        List<Metacontact> addedMetacontacts = new ArrayList<Metacontact>(metacontacts);
        for (Metacontact metacontact : addedMetacontacts) {
            if (metacontact.getContacts().contains(contact)) {
                metacontact.removeContact(contact);
            }
            if (metacontact.isEmpty()) {
                remove(metacontact);
            } else {
                metacontact.dispatchChanged();
            }
        }
    }

    /**
     * Ignores metacontacts already listed and empty ones; no alias record is made here, that only
     * happens in notifyMetacontactChanged.
     */
    public void add(Metacontact metacontact) {
        if (!metacontacts.contains(metacontact)) {
            if (!metacontact.isEmpty()) {
                metacontacts.add(metacontact);
                dispatchNewMetacontact(metacontact);
            }
        }
    }

    /**
     * Drops the alias record as well, so the grouping is gone from the next save.
     */
    public void remove(Metacontact metacontact) {
        AliasData ad = findAlias(metacontact);
        if (ad != null) {
            aliases.remove(ad);
        }
        if (metacontacts.contains(metacontact)) {
            metacontacts.remove(metacontact);
            dispatchMetacontactRemoved(metacontact);
        }
    }

    private void dispatchMetacontactRemoved(Metacontact metacontact) {
        for (Listener listener : getListeners()) {
            listener.onMetacontactRemoved(metacontact);
        }
    }

    /**
     * The user's own contact is never grouped. The first alias record listing the contact's UID
     * decides the case: no record gives a fresh metacontact; a record loaded from file but not yet
     * bound gets a fresh metacontact bound to it, so later contacts with its other UIDs join it; a
     * bound record adds the contact to its metacontact and reports an update instead of a new one.
     */
    public void addContact(Contact contact) {
        if (!contact.isUser()) {
            AliasData par = findAlias(contact.getUID());
            if (par == null) {
                Metacontact metacontact = createNewMetacontact(contact);
                dispatchNewMetacontact(metacontact);
            } else if (par.metacontact == null) {
                Metacontact metacontact = createNewMetacontact(contact);
                par.metacontact = metacontact;
                dispatchNewMetacontact(metacontact);
            } else {
                Metacontact metacontact = par.metacontact;
                metacontact.addContact(contact);
                dispatchMetacontactUpdated(metacontact);
            }
        }
    }

    private void dispatchMetacontactUpdated(Metacontact metacontact) {
        for (Listener listener : getListeners()) {
            listener.onMetacontactUpdated(metacontact);
        }
    }

    private void dispatchNewMetacontact(Metacontact metacontact) {
        for (Listener listener : getListeners()) {
            listener.onNewMetacontact(metacontact);
        }
    }

    /**
     * Adds to the list without the emptiness and duplicate checks of add() and dispatches nothing,
     * leaving the event to the caller.
     */
    private Metacontact createNewMetacontact(Contact contact) {
        Metacontact metacontact = new Metacontact();
        metacontact.addContact(contact);
        metacontacts.add(metacontact);
        return metacontact;
    }

    /**
     * One stored grouping: uids in the order taken from the metacontact or the file, metacontact
     * null until bound by addContact or fillAlias, name null when none was set.
     */
    private class AliasData {
        public String[] uids;
        public Metacontact metacontact;
        public String name;

        /**
         * Used for debug logging; prints "null" for a missing metacontact or UID array.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("Alias for ");
            if (metacontact != null) { sb.append(metacontact.toString()); } else { sb.append("null"); }
            sb.append(" named ");
            sb.append(name);
            sb.append(" [");
            if (uids == null) { sb.append("null"); } else {
                for (String uid : uids) {
                    sb.append(uid); sb.append(",");
                }
            }
            sb.append(']');
            return sb.toString();
        }
    }

    // The background save iterates the list while the main thread changes it.
    private List<AliasData> aliases = new CopyOnWriteArrayList<AliasData>();

    /**
     * Returns the first record whose UIDs contain uid, compared with equals, or null; every
     * record's uids must be non-null here.
     */
    private AliasData findAlias(String uid) {
        for (AliasData ad : aliases) {
            for (String u : ad.uids) {
                if (uid.equals(u)) {
                    return ad;
                }
            }
        }
        return null;
    }

    /**
     * Matches by identity, not equals, and returns the first hit or null.
     */
    private AliasData findAlias(Metacontact metacontact) {
        AliasData ad = null;
        for (AliasData ali: aliases) {
            if (ali.metacontact == metacontact) {
                ad = ali;
                break;
            }
        }
        return ad;
    }

    /**
     * Called after a metacontact's contents change. A non-empty one gets its record created if
     * needed and refreshed; an empty one loses its record and is dropped from the list with a
     * removal event. Nothing is written here, so save() has to be called separately.
     */
    public void notifyMetacontactChanged(Metacontact metacontact) {
        AliasData par = findAlias(metacontact);
        if (!metacontact.isEmpty()) {
            if (par == null) {
                par = new AliasData();
                aliases.add(par);
            }
            fillAlias(par, metacontact);
        } else {
            if (par != null) {
                aliases.remove(par);
            }
            metacontacts.remove(metacontact);
            dispatchMetacontactRemoved(metacontact);
        }
    }

    /**
     * Replaces the UID array wholesale with the contacts' UIDs in the collection's order, e.g. two
     * contacts give a two-element array. The name is only overwritten when the metacontact has
     * one, so a null alias name leaves the stored name as it was.
     */
    private void fillAlias(AliasData alias, Metacontact metacontact) {
        alias.metacontact = metacontact;
        Collection<Contact> contacts = metacontact.getContacts();
        alias.uids = new String[contacts.size()];
        int i = 0;
        for (Contact contact : contacts) {
            alias.uids[i++] = contact.getUID();
        }
        if (metacontact.getAliasName() != null) {
            alias.name = metacontact.getAliasName();
        }
    }

    public List<Metacontact> getMetacontacts() {
        return metacontacts;
    }

    public static interface Listener {
        void onNewMetacontact(Metacontact metacontact);
        void onMetacontactRemoved(Metacontact metacontact);
        void onMetacontactUpdated(Metacontact metacontact);
    }

    @Override
    public void addListener(Listener listener) {
        super.addListener(listener);
    }

    @Override
    public Iterator<Metacontact> iterator() {
        return metacontacts.iterator();
    }

    /**
     * Created without a looper argument, so it posts to the thread that constructs this builder;
     * the debounce and SaveCallback.run() happen there.
     */
    private Handler handler = new Handler();
    private SaveCallback saveCallback = new SaveCallback();

    /**
     * Removing the pending callback before posting collapses several calls within DELAY_TO_SAVE
     * into one write, which uses the context from the last call.
     */
    public void save(Context context) {
        saveCallback.setContext(context);
        handler.removeCallbacks(saveCallback);
        handler.postDelayed(saveCallback, DELAY_TO_SAVE);
    }

    private class SaveCallback implements Runnable {

        private Context context;

        public void setContext(Context context) {
            this.context = context;
        }

        public void run() {
            // The task takes the context and the callback drops its reference here, so a save()
            // made while the task writes keeps the context it sets.
            final Context context = this.context;
            this.context = null;
            AsyncTask<Void, Void, Void> saveTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    saveImmediately(context);
                    return null;
                }
            };
            saveTask.execute();
        }
    }

    /**
     * Runs on the AsyncTask's background thread. Builds an "aliases" root with one "alias" element
     * per record, serializes it, encrypts the bytes with the application's encryptor and
     * overwrites the private file of the same name. Failures are only printed; nothing reaches the
     * caller.
     */
    private void saveImmediately(Context context) {
        try {
            DocumentBuilderFactory docFactory= DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder= docFactory.newDocumentBuilder();
            Document doc= docBuilder.newDocument();
            Element root= doc.createElement(ALIASES);
            doc.appendChild(root);

            // Iterates a snapshot of the copy-on-write list, so main-thread changes during the
            // write don't disturb the loop.
            for (AliasData ad : aliases) {
                appendSection(doc, root, ad);
            }
            FileOutputStream fos;
            try {
                String out = GeneralUtils.getStringFromNode(root);
                Debug.info(MetacontactBuilder.class, out);

                fos = context.openFileOutput(ALIASES, Context.MODE_PRIVATE);
                // getBytes() uses the platform default charset.
                byte[] bb = out.getBytes();
                bb = Application.instance().getEncryptor().encrypt(bb);
                fos.write(bb);
                fos.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
        }
    }

    /**
     * Writes each UID as the text of its own "uid" element and the name as an attribute only when
     * set, the same shape parseNode reads back.
     */
    private void appendSection(Document doc, Element root, AliasData data) {
        Debug.info(MetacontactBuilder.class, "Saving alias");
        Debug.info(MetacontactBuilder.class, data.toString());

        Element section = doc.createElement(ALIAS_TAG);
        for (String uid : data.uids) {
            Element uidtag = doc.createElement(UID_TAG);
            Text labelText = doc.createTextNode(uid);
            labelText.setNodeValue(uid);
            uidtag.appendChild(labelText);
            section.appendChild(uidtag);
        }
        if (data.name != null) {
            section.setAttribute(NAME_ATTR, data.name);
        }
        root.appendChild(section);
    }

    /**
     * Replaces the alias records from the file; metacontacts and listeners are untouched, and
     * records stay unbound until addContact meets one of their UIDs. On any read, decrypt or parse
     * failure the records are cleared, so a bad file yields no groupings rather than part of them.
     */
    public void load(Context context) {
        FileInputStream fis = null;
        aliases.clear();
        try {
                fis = context.openFileInput(ALIASES);
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                InputStream decryptStream = Application.instance().getEncryptor().getDecryptStream(fis);
                Document doc = docBuilder.parse(decryptStream);
                Element root = doc.getDocumentElement();
                // Looks for the first "aliases" element in the document, which is the document
                // element itself when written by saveImmediately().
                NodeList imsNodes = doc.getElementsByTagName(ALIASES);
                // A file with no "aliases" element, or one with no children, is treated as a
                // failure through the IOException handler.
                if (imsNodes.getLength() <= 0) {
                    throw new IOException("No alias nodes in file");
                }
                Node rootNode = imsNodes.item(0);
                NodeList nodes = rootNode.getChildNodes();
                if (nodes.getLength() <= 0) {
                    throw new IOException("No aliases in alias root node");
                }
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    // Every child node is handed to parseNode, including any text nodes between
                    // elements.
                    parseNode(node);
                }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Debug.error(MetacontactBuilder.class, "Cannot load aliases");
            aliases.clear();
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
            Debug.error(MetacontactBuilder.class, "Cannot load aliases");
            aliases.clear();
        } catch (SAXException se) {
            se.printStackTrace();
            Debug.error(MetacontactBuilder.class, "Cannot load aliases");
            aliases.clear();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
        Debug.info(MetacontactBuilder.class, "Aliases loaded successfully");
        for (AliasData ad : aliases) {
            Debug.info(MetacontactBuilder.class, ad.toString());
        }
    }

    /**
     * Text and other childless nodes are skipped. For an element, each child is taken as a "uid"
     * element whose first child holds the UID text, e.g. two uid children give a two-element
     * array. A missing or empty name attribute leaves name null.
     */
    private void parseNode(Node node) {
        NodeList uidNodes = node.getChildNodes();
        if (uidNodes.getLength() >= 1) {
            AliasData alias = new AliasData();
            alias.uids = new String[uidNodes.getLength()];
            for (int i = 0; i < uidNodes.getLength(); ++i) {
                Node uidNode = uidNodes.item(i);
                String uid = uidNode.getFirstChild().getNodeValue();
                alias.uids[i] = uid;
            }
            if (node.hasAttributes()) {
                NamedNodeMap attrs = node.getAttributes();
                Node nameNode = attrs.getNamedItem(NAME_ATTR);
                if (nameNode != null && nameNode.getNodeValue() != null && !"".equals(nameNode.getNodeValue())) {
                    alias.name = nameNode.getNodeValue();
                }
            }
            aliases.add(alias);
        }
    }

    public boolean isEmpty() {
        return metacontacts.isEmpty();
    }
}
