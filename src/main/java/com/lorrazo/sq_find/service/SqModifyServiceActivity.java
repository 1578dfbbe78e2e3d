package com.lorrazo.sq_find.service;

import com.lorrazo.sq_events.publish.SqModifyEventActivity;

/**
 * Edits a volunteer service: a service is an event record (msgView), edited with the event form
 * from the Bundle "dataMap" and "jurisdiction" that SqServiceInfoActivity passes.
 */
public class SqModifyServiceActivity extends SqModifyEventActivity {
}
