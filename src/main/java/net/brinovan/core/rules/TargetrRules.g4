/*
 * Grammar of the rules language that item conditions are written in, for example
 *   name ~ 'ab.*' and not (count > 3 or exists skip)
 *   now >= 09:00 and now < 17:30 and now != sat and now != sun
 *   now == 25 dayofmonth and now == dec
 */
grammar TargetrRules;

@parser::members {
    // A syntax error ends the parse with an exception instead of being repaired, so a condition
    // that doesn't parse gets no tree.
    {
        setErrorHandler(new BailErrorStrategy());
    }
}

@lexer::members {
    @Override
    public void recover(LexerNoViableAltException e) {
        throw new org.antlr.v4.runtime.misc.ParseCancellationException(e);
    }
}

doExpr
    : expr
    ;

expr
    : NOT expr                                                           # Not
    | expr AND expr                                                      # And
    | expr OR expr                                                       # Or
    | LPAREN expr RPAREN                                                 # Parens
    | EXISTS types                                                       # Exists
    | types pred=(EQ | ASSIGN | NE | LT | LE | GT | GE | MATCH | NMATCH | FIND | NFIND) types qualifier?   # Pred
    | types                                                              # TBool
    ;

types
    : LPAREN types RPAREN
    | ids
    | arith
    | call
    ;

arith
    : lop=(PLUS | MINUS) arith
    | arith op=(MUL | DIV | MOD) arith
    | arith op=(PLUS | MINUS) arith
    | LPAREN arith RPAREN
    | ids
    | call
    ;

call
    : DATETIMEPARSE LPAREN types RPAREN
    | NEW? (IDENT | DOTIDENT | GDOTIDENT) LPAREN (types (COMMA types)*)? RPAREN
    ;

ids
    : id=(TRUE | FALSE | DOW | MOY | GIDENT | IDENT | GDOTIDENT | DOTIDENT
        | SSTRING | DSTRING | FLOAT | INTEGER | DATETIME | DATE | TIME)
    ;

qualifier
    : id=(HOUROFDAY | DAYOFWEEK | DAYOFMONTH | DAYOFYEAR | WEEKOFMONTH | WEEKOFYEAR | MONTHOFYEAR)
    ;

// 1-19 punctuation and operators
LPAREN : '(' ;
RPAREN : ')' ;
COMMA  : ',' ;
EQ     : '==' ;
ASSIGN : '=' ;
NE     : '!=' ;
LT     : '<' ;
LE     : '<=' ;
GT     : '>' ;
GE     : '>=' ;
MATCH  : '~' ;   // regex matches the whole text
NMATCH : '!~' ;
FIND   : '@' ;   // regex found within the text
NFIND  : '!@' ;
MUL    : '*' ;
DIV    : '/' ;
MOD    : '%' ;
PLUS   : '+' ;
MINUS  : '-' ;

// 20-26 keywords
AND options { caseInsensitive = true; } : 'and' | '&&' ;
OR options { caseInsensitive = true; } : 'or' | '||' ;
NOT options { caseInsensitive = true; } : 'not' | '!' ;
TRUE options { caseInsensitive = true; } : 'true' ;
FALSE options { caseInsensitive = true; } : 'false' ;
EXISTS options { caseInsensitive = true; } : 'exists' ;
DATETIMEPARSE options { caseInsensitive = true; } : 'datetime' ;

// 27-33 qualifiers: the part of a date or time that a comparison looks at
HOUROFDAY options { caseInsensitive = true; } : 'hourofday' ;
DAYOFWEEK options { caseInsensitive = true; } : 'dayofweek' ;
DAYOFMONTH options { caseInsensitive = true; } : 'dayofmonth' ;
DAYOFYEAR options { caseInsensitive = true; } : 'dayofyear' ;
WEEKOFMONTH options { caseInsensitive = true; } : 'weekofmonth' ;
WEEKOFYEAR options { caseInsensitive = true; } : 'weekofyear' ;
MONTHOFYEAR options { caseInsensitive = true; } : 'monthofyear' ;

// 34-35 days of the week and months of the year, read by their first three letters
DOW options { caseInsensitive = true; }
    : 'sun' 'day'? | 'mon' 'day'? | 'tue' 'sday'? | 'wed' 'nesday'? | 'thu' 'rsday'? | 'fri' 'day'? | 'sat' 'urday'? ;
MOY options { caseInsensitive = true; }
    : 'jan' 'uary'? | 'feb' 'ruary'? | 'mar' 'ch'? | 'apr' 'il'? | 'may' | 'jun' 'e'? | 'jul' 'y'?
    | 'aug' 'ust'? | 'sep' 'tember'? | 'oct' 'ober'? | 'nov' 'ember'? | 'dec' 'ember'? ;

// 36-40 names; a leading '$' names a global
GIDENT    : '$' NAME ;
NEW options { caseInsensitive = true; } : 'new' ;
IDENT     : NAME ;
GDOTIDENT : '$' NAME ('.' NAME)+ ;
DOTIDENT  : NAME ('.' NAME)+ ;

// 41-47 literals
SSTRING  : '\'' ~'\''* '\'' ;
DSTRING  : '"' ~'"'* '"' ;   // ${key} templates are filled in from the data
FLOAT    : DIGIT+ '.' DIGIT+ ;
INTEGER  : DIGIT+ ;
DATETIME : DATE [ Tt] TIME ;
DATE     : DIGIT DIGIT DIGIT DIGIT [-/.] DIGIT DIGIT? [-/.] DIGIT DIGIT? ;
TIME     : DIGIT DIGIT? ':' DIGIT DIGIT (':' DIGIT DIGIT)? ;

WS : [ \t\r\n]+ -> skip ;

fragment NAME  : [a-zA-Z_] [a-zA-Z_0-9]* ;
fragment DIGIT : [0-9] ;
