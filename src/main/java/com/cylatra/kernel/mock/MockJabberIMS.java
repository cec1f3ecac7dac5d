/*
 * Fills the mock service with five fixed contacts: two ONLINE, one READY_TO_TALK and two OFFLINE.
 * Each is given a display name and an address.
 */
package com.cylatra.kernel.mock;

import com.cylatra.kernel.Status;

public class MockJabberIMS extends MockIMS {

    @Override
    public void addMockContacts() {
        addContact(new MockContact("Петр Петрович", new Status(Status.Type.ONLINE), "contact1@mail.example"));
        addContact(new MockContact("Василий Васильевич", new Status(Status.Type.ONLINE), "contact2@mail.example"));
        addContact(new MockContact("Екатерина Петровна", new Status(Status.Type.READY_TO_TALK), "contact3@mail.example"));
        addContact(new MockContact("Иван Иванович", new Status(Status.Type.OFFLINE), "contact4@mail.example"));
        addContact(new MockContact("Степан Степанович", new Status(Status.Type.OFFLINE), "contact5@mail.example"));
    }
}
