<%
/*
 * The check of one reference (MDAConsistencyChecker.checkReference), a Groovy text template.
 * Returns only the referencing rows with a problem: a mandatory reference that is null, a
 * reference to a missing row, or a reference to a row whose CLASSNAME is not one of the
 * referenced class's descendants. REFING_ID<i> follows idPropsMapping, REFING_REFED_ID<i> and
 * REFED_ID<i> follow refMapping.propDefMappings (joinMap gives the referenced column). With
 * editions, each referencing row is checked in every edition of editionsQuery it belongs to (every
 * edition for a non-editioned referencing class), against the referenced rows of that edition (any
 * row for a non-editioned referenced class).
 */
def refingCols = refMapping.propDefMappings.collect { it.repoColumnName }
def names = { classes -> classes.collect { "'" + it.simpleName + "'" }.join(', ') }
def all = { alias, cols, test, op -> '(' + cols.collect { alias + '.' + it + ' ' + test }.join(' ' + op + ' ') + ')' }
def refedCols = refingCols.collect { joinMap[it] }
def editionFrom = useEditions && refDef.metaModel.isClassEditioned(refDef.fromClass)
def editionTo = useEditions && refDef.metaModel.isClassEditioned(refDef.toClass)
def refedNull = all('REFED', refedCols, 'is null', 'and')
%>select REFING.CLASSNAME REFING_CLASS<% idPropsMapping.eachWithIndex { m, i -> %>, REFING.${m.repoColumnName} REFING_ID${i}<% } %><% refingCols.eachWithIndex { c, i -> %>, REFING.${c} REFING_REFED_ID${i}, REFED.${joinMap[c]} REFED_ID${i}<% } %>,
	REFED.CLASSNAME REFED_CLASS,
	case when ${refedNull} then null when REFED.CLASSNAME in (${names(refedClasses)}) then 'OK' else 'KO' end REFED_CLASS_VALID<% if (useEditions) { %>,
	ED.BRANCHID BRANCHID, ED.EDITIONID EDITIONID
from (select distinct EDS.BRANCHID, EDS.EDITIONID from (${editionsQuery}) EDS) ED
	cross join ${referencingTable} REFING<% } else { %>
from ${referencingTable} REFING<% } %>
	left outer join ${referencedTable} REFED on (<%= refingCols.collect { 'REFING.' + it + ' = REFED.' + joinMap[it] }.join(' and ') %><% if (editionTo) { %> and REFED.BRANCHID = ED.BRANCHID and REFED.EDITIONID = ED.EDITIONID<% } %>)
where REFING.CLASSNAME in (${names(refingClasses)})<% if (editionFrom) { %>
	and REFING.BRANCHID = ED.BRANCHID and REFING.EDITIONID = ED.EDITIONID<% } %>
	and (<% if (mandatoryRef) { %>${all('REFING', refingCols, 'is null', 'and')}
		or <% } %>(${all('REFING', refingCols, 'is not null', 'or')} and ${refedNull})
		or (not ${refedNull} and (REFED.CLASSNAME is null or REFED.CLASSNAME not in (${names(refedClasses)}))))
order by <% if (useEditions) { %>ED.BRANCHID, ED.EDITIONID, <% } %><%= idPropsMapping.collect { 'REFING.' + it.repoColumnName }.join(', ') %>